// Compile-time stand-in for the support library's AppCompatActivity (appcompat-v7 is served only
// as an AAR chain that Maven puts on no class path). The app brings the real one; never packaged.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
