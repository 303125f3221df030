// Stand-in for SceneView's ARSceneView (io.github.sceneview.ar): runs the ARCore stand-in session each frame, draws nothing.
package io.github.sceneview.ar

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.android.filament.Engine
import com.google.android.filament.gltfio.FilamentInstance
import com.google.ar.core.*
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.ModelLoader
import io.github.sceneview.ar.scene.SceneUnderstanding

class ARSceneScope internal constructor() {
    @Composable
    fun AnchorNode(anchor: Anchor, content: @Composable () -> Unit) = content()

    /**
     * This draws nothing and ignores every argument, unlike SceneView's ModelNode, which renders
     * the model.
     */
    @Composable
    fun ModelNode(modelInstance: FilamentInstance, autoAnimate: Boolean, animationLoop: Boolean, centerOrigin: Float3, scale: Float3) = Unit
}

/**
 * engine, modelLoader, sceneUnderstanding and onConfigDowngraded are never used here, though
 * SceneView renders with the engine.
 */
@Composable
fun ARSceneView(
    modifier: Modifier = Modifier,
    engine: Engine,
    modelLoader: ModelLoader,
    planeFindingMode: Config.PlaneFindingMode,
    depthMode: Config.DepthMode,
    geospatialMode: Config.GeospatialMode,
    focusMode: Config.FocusMode,
    sceneUnderstanding: SceneUnderstanding,
    onSessionCreated: (Session) -> Unit,
    onSessionFailed: (Exception) -> Unit,
    onConfigDowngraded: (Any) -> Unit,
    onTrackingFailureChanged: (TrackingFailureReason?) -> Unit,
    onSessionUpdated: (Session, Frame) -> Unit,
    content: @Composable ARSceneScope.() -> Unit
) {
    val context = LocalContext.current
    val created: Any = remember { try { Session(context) } catch (e: Exception) { e } }
    if (created !is Session) {
        LaunchedEffect(created) { onSessionFailed(created as Exception) }
        Box(modifier)
        return
    }
    val updated by rememberUpdatedState(onSessionUpdated)
    val trackingChanged by rememberUpdatedState(onTrackingFailureChanged)
    DisposableEffect(created) {
        val config = created.config
        config.planeFindingMode = planeFindingMode
        config.geospatialMode = geospatialMode
        config.focusMode = focusMode
        if (created.isDepthModeSupported(depthMode)) config.depthMode = depthMode
        created.configure(config)
        created.resume()
        onSessionCreated(created)
        onDispose {
            created.pause()
            created.close()
        }
    }
    LaunchedEffect(created) {
        var lastState: TrackingState? = null
        while (true) withFrameNanos {
            val frame = created.update()
            val state = frame.camera.trackingState
            if (state != lastState) {
                lastState = state
                // Only NONE or BAD_STATE is reported here, whereas ARCore's Camera gives the
                // specific cause through getTrackingFailureReason.
                trackingChanged(if (state == TrackingState.TRACKING) TrackingFailureReason.NONE else TrackingFailureReason.BAD_STATE)
            }
            updated(created, frame)
        }
    }
    val scope = remember { ARSceneScope() }
    Box(modifier) { scope.content() }
}
