package it.aruba.cloud.ui2;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity for the project.
 */
public class BaseActivity extends AppCompatActivity {

}
