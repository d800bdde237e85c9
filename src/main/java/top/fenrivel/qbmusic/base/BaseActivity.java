/*
 * Empty AppCompatActivity subclass that other screens can extend to share common behavior.
 */
package top.fenrivel.qbmusic.base;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

}
