/*
 * Starts the app's only screen: it turns on edge-to-edge drawing, then hands all UI to the Compose
 * function KuYunApp inside KuYunTheme.
 */
package com.example.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.vpn.ui.KuYunTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { KuYunTheme { KuYunApp() } }
    }
}
