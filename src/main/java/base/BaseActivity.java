package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base activity of the app's screens (SplashActivity, the mcmlibs screens, SyncWiz); the
 * screens use only the AppCompatActivity API.
 */
public class BaseActivity extends AppCompatActivity {
}
