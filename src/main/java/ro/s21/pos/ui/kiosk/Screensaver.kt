/*
 * Shows a kiosk idle screen, and a touch on it calls onDismiss. The screen either loops a muted
 * custom video or falls back to a branded animated screen. Screensaver picks a video source,
 * preferring a non-empty local file over a trimmed URL. It shows CustomVideoScreensaver until that
 * view reports a playback error, then recomposes into StandardS21Screensaver. The error flag lives
 * in Screensaver and resets whenever the chosen source changes. The video composable keeps one
 * VideoView across recompositions and stops it only when it leaves composition.
 */
package ro.s21.pos.ui.kiosk

import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import ro.s21.pos.R
import ro.s21.pos.ui.theme.S21Brand

@Composable
fun Screensaver(
    restaurantName: String,
    locationName: String,
    customVideoUrl: String?,
    customVideoLocalPath: String?,
    onDismiss: () -> Unit,
) {
    // The local path wins only when it names an existing regular file of at least one byte. A
    // blank path, missing file, directory or zero-length file falls through to the URL. For
    // example, an empty file plus a URL with surrounding spaces yields the trimmed, parsed URL.
    // The result is null when neither gives a value, and the disk checks rerun only when a key
    // changes.
    val videoSource = remember(customVideoUrl, customVideoLocalPath) {
        customVideoLocalPath
            ?.takeIf { it.isNotBlank() }
            ?.let { path -> File(path) }
            ?.takeIf { file -> file.isFile && file.length() > 0L }
            ?.let(Uri::fromFile)
            ?: customVideoUrl?.trim()?.takeIf { it.isNotBlank() }?.let(Uri::parse)
    }
    // Keyed on videoSource, so a new source gets a fresh attempt even after an earlier one failed.
    // The same source keeps its failure for as long as Screensaver stays composed.
    var customVideoFailed by remember(videoSource) { mutableStateOf(false) }

    // Setting the flag removes CustomVideoScreensaver from composition, which runs its onDispose
    // and stops the player.
    if (videoSource != null && !customVideoFailed) {
        CustomVideoScreensaver(
            source = videoSource,
            onPlaybackError = { customVideoFailed = true },
            onDismiss = onDismiss,
        )
    } else {
        StandardS21Screensaver(
            restaurantName = restaurantName,
            locationName = locationName,
            onDismiss = onDismiss,
        )
    }
}

@Composable
private fun CustomVideoScreensaver(
    source: Uri,
    onPlaybackError: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only onDispose reads this, so assigning it from factory does not change what is drawn.
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    // The view outlives a source change, so its error listener calls the latest callback.
    val currentOnPlaybackError by rememberUpdatedState(onPlaybackError)

    // The view is reused across sources (update loads a new one), so the player is stopped only
    // when the screensaver leaves composition.
    DisposableEffect(Unit) {
        // Any exception from stopPlayback is swallowed, so disposal finishes and the reference is
        // still cleared.
        onDispose {
            runCatching { videoView?.stopPlayback() }
            videoView = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                VideoView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    // Passing null leaves no playback-control overlay, so touches reach only the
                    // touch listener below.
                    setMediaController(null)
                    // Playback starts only once the media is prepared. Looping is turned on and
                    // both channels are set to zero volume, so the video plays silently.
                    setOnPreparedListener { player ->
                        player.isLooping = true
                        player.setVolume(0f, 0f)
                        start()
                    }
                    // Restarts the video whenever completion is reported, alongside the isLooping
                    // flag set on prepare.
                    setOnCompletionListener { start() }
                    // Returning true marks the error as handled. Returning false would make
                    // MediaPlayer call the completion listener, which would restart the failing
                    // source.
                    setOnErrorListener { _, _, _ ->
                        currentOnPlaybackError()
                        true
                    }
                    // Dismisses only on the first finger-down. Returning true consumes every
                    // event, so later move or up events of the same touch never fire a second
                    // dismiss.
                    setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            onDismiss()
                        }
                        true
                    }
                    // The tag records which URI is loaded, so update can tell a new source from a
                    // plain recomposition.
                    tag = source.toString()
                    setVideoURI(source)
                    requestFocus()
                    start()
                    videoView = this
                }
            },
            update = { view ->
                if (view.tag != source.toString()) {
                    // A different source reloads into the same view rather than creating a new
                    // one. This is why disposal is tied to leaving composition and not to the
                    // source.
                    view.tag = source.toString()
                    view.setVideoURI(source)
                    view.start()
                } else if (!view.isPlaying) {
                    // With an unchanged source, update only restarts a view that is not currently
                    // playing.
                    view.start()
                }
            },
        )

    }
}

@Composable
private fun StandardS21Screensaver(
    restaurantName: String,
    locationName: String,
    onDismiss: () -> Unit,
) {
    // Both values run on one infinite transition with reversing tweens. Pulse scales between 0.96
    // and 1.04, taking 1.7 s each way (3.4 s per cycle). Glow fades alpha between 0.35 and 0.78
    // over 2.2 s each way (4.4 s per cycle). The two cycles drift out of phase.
    val transition = rememberInfiniteTransition(label = "kioskScreensaver")
    val pulse by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_700),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    val glow by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.78f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )

    // The whole screen is clickable, so a tap anywhere dismisses it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF183765), S21Brand.Navy, S21Brand.Ink), radius = 1_650f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The halo is drawn first, so it sits beneath the column; Box stacks its children in
        // declaration order. It takes both pulse and glow, so it grows and fades behind the logo.
        Box(
            modifier = Modifier
                .size(430.dp)
                .scale(pulse)
                .alpha(glow)
                .background(
                    Brush.radialGradient(
                        listOf(
                            S21Brand.Magenta.copy(alpha = 0.34f),
                            S21Brand.Purple.copy(alpha = 0.16f),
                            Color.Transparent,
                        ),
                    ),
                    shape = CircleShape,
                ),
        )

        Column(
            modifier = Modifier.padding(34.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo uses the same pulse value as the halo, so both scale together.
            Image(
                painter = painterResource(R.drawable.s21_all_in_one_icon),
                contentDescription = "S21 Ro All-In-One",
                modifier = Modifier
                    .size(210.dp)
                    .scale(pulse),
            )
            Spacer(Modifier.height(22.dp))
            Text("S21 Ro All-In-One", color = Color.White, fontWeight = FontWeight.Black, fontSize = 34.sp, textAlign = TextAlign.Center)
            Text("SELF ORDER", color = S21Brand.Cyan, fontWeight = FontWeight.Black, fontSize = 15.sp, letterSpacing = 2.2.sp)
            Spacer(Modifier.height(34.dp))
            // Blank names fall back to fixed prompt texts instead of leaving an empty line.
            Text(
                text = restaurantName.ifBlank { "Comandă rapid și simplu" },
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = locationName.ifBlank { "Alege produsele preferate" },
                color = S21Brand.Muted,
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(62.dp))
            // The badge is decorative only. It has no click handler of its own, and dismissal
            // comes from the outer clickable Box.
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = S21Brand.PanelSoft.copy(alpha = 0.96f),
                shadowElevation = 18.dp,
                border = BorderStroke(1.5.dp, Brush.horizontalGradient(listOf(S21Brand.Magenta, S21Brand.Purple, S21Brand.Cyan))),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 38.dp, vertical = 22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(S21Brand.Cyan, CircleShape),
                    )
                    Text("TOUCH TO START", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
                }
            }
            Spacer(Modifier.height(28.dp))
            Text("Meniul se deschide instant", color = Color.White.copy(alpha = 0.42f), fontSize = 12.sp)
        }
    }
}
