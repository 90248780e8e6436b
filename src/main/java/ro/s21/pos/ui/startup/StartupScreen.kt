/*
 * Shows a loading screen that mirrors the state exposed by StartupViewModel: progress, current
 * step text, an optional error and a finished flag. The collected progress is animated first, and
 * that animated value drives the bar, the percent label and the logo's scale and rotation. When
 * the state reports it is finished, the screen hands the pairing flag and selected role to
 * onFinished. An error shows a Retry button that calls viewModel.start again.
 */
package ro.s21.pos.ui.startup

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.theme.S21Brand

@Composable
fun StartupScreen(viewModel: StartupViewModel,onFinished:(Boolean,DeviceRole?)->Unit){
 val uiState by viewModel.uiState.collectAsStateWithLifecycle()
 // Eases toward each new uiState.progress over 420 ms. The bar, the percent label and the logo all
 // read this animated value rather than the raw state.
 val progress by animateFloatAsState(uiState.progress,tween(420),label="progress")
 // Maps progress 0..1 to a scale of 0.92..1.0, so a progress of 0.5 gives 0.96. The result is
 // animated again over 520 ms, so the logo lags slightly behind the bar.
 val scale by animateFloatAsState(0.92f+progress*0.08f,tween(520),label="logoScale")
 // Tilts the logo from -4 degrees at progress 0 to 0 degrees at progress 1; a progress of 0.5
 // gives -2 degrees.
 val rotate by animateFloatAsState((1f-progress)*-4f,tween(520),label="logoRotation")
 // Keyed on isFinished, so the effect restarts only when that flag changes. The if skips the first
 // run, when the flag is still false.
 LaunchedEffect(uiState.isFinished){if(uiState.isFinished)onFinished(uiState.isPaired,uiState.selectedRole)}
 Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF1A2B54),S21Brand.Ink),radius=1450f)),contentAlignment=Alignment.Center){
  Box(Modifier.fillMaxWidth().height(6.dp).align(Alignment.TopCenter).background(S21Brand.SpectrumBrush))
  Column(Modifier.padding(28.dp),horizontalAlignment=Alignment.CenterHorizontally){
   // Scale and rotation are read inside the graphicsLayer block, so they change how the logo is
   // drawn.
   Image(painterResource(R.drawable.s21_all_in_one_brand),"S21 Ro All-In-One",Modifier.size(185.dp).clip(RoundedCornerShape(38.dp)).graphicsLayer{scaleX=scale;scaleY=scale;rotationZ=rotate})
   Spacer(Modifier.height(28.dp)); Text("S21 Ro All-In-One",color=Color.White,fontSize=32.sp,fontWeight=FontWeight.Black); Text("POS • Kiosk • KDS • Display • Signage",color=S21Brand.Muted,fontSize=13.sp,letterSpacing=.8.sp)
   Spacer(Modifier.height(30.dp))
   Surface(Modifier.widthIn(max=520.dp).fillMaxWidth(),RoundedCornerShape(24.dp),S21Brand.Panel.copy(alpha=.94f),border=BorderStroke(1.dp,S21Brand.Cyan.copy(alpha=.24f)),shadowElevation=14.dp){
    Column(Modifier.padding(horizontal=28.dp,vertical=24.dp)){
     // Takes progress as a lambda, so the indicator reads the animated value when it draws.
     LinearProgressIndicator({progress},Modifier.fillMaxWidth().height(9.dp),S21Brand.Cyan,Color.White.copy(alpha=.07f),strokeCap=StrokeCap.Round)
     // toInt truncates, so 0.999 shows as 99% and only a full 1.0 shows 100%.
     Spacer(Modifier.height(15.dp)); Row(verticalAlignment=Alignment.CenterVertically){Text("${(progress*100).toInt()}%",color=Color.White,fontSize=18.sp,fontWeight=FontWeight.Black);Spacer(Modifier.width(12.dp));Text(uiState.currentStep,Modifier.weight(1f),color=S21Brand.Muted,fontSize=14.sp)}
     // The !! relies on the null check just before it, which reads the same uiState. Retry calls
     // start directly, so it reruns the startup sequence.
     if(uiState.error!=null){Spacer(Modifier.height(20.dp));Text(uiState.error!!,Modifier.fillMaxWidth(),color=Color(0xFFFF817A),fontWeight=FontWeight.Bold,textAlign=TextAlign.Center);Spacer(Modifier.height(10.dp));Button(viewModel::start,Modifier.align(Alignment.CenterHorizontally),colors=ButtonDefaults.buttonColors(S21Brand.Cyan,S21Brand.Ink)){Icon(Icons.Default.Refresh,null);Spacer(Modifier.width(8.dp));Text("Retry")}}
    }}
  }
  // A fixed label pinned 22 dp above the bottom edge, drawn outside the centered column.
  Text("v1.1.4-CUSTOM-KIOSK-VIDEO",Modifier.align(Alignment.BottomCenter).padding(bottom=22.dp),color=Color.White.copy(alpha=.32f))
 }}
