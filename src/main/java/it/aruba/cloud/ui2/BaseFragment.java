package it.aruba.cloud.ui2;

import android.support.v4.app.FragmentActivity;

/**
 * Base fragment for the project.
 */
public class BaseFragment extends FragmentActivity {

}
