package it.aruba.cloud.ui2;

import android.support.v4.app.FragmentActivity;

/**
 * Base fragment activity for the project.
 */
public class BaseFragmentActivity extends FragmentActivity {

}
