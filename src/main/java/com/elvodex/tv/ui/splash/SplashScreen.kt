/*
 * Shows a single splash image over the whole screen. ContentScale.Crop keeps the image's aspect
 * ratio and trims whatever overflows, so the display has no empty bars.
 */
package com.elvodex.tv.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.elvodex.tv.R
import org.koin.androidx.compose.koinViewModel

@Composable
fun SplashScreen(
    viewModel: SplashViewModel = koinViewModel()
){
    Image(
        painter = painterResource(R.drawable.splashscreen2),
        contentDescription = "Splash Screen",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
