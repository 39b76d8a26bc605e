/*
 * Android activity that hosts the Compose UI by setting ForgeApp as its content in onCreate.
 */
package com.braronex.forge

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ForgeApp() }
    }
}
