package it.aruba.cloud.ui2;

import android.support.v7.app.c;

/**
 * Base activity for the project.
 */
public class BaseActivity extends c {

}
