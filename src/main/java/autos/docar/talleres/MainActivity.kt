/*
 * Starts the app by enabling edge-to-edge drawing, then hands the whole window's content to the
 * DocarApp composable.
 */
package autos.docar.talleres

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContent {
            DocarApp()
        }
    }
}
