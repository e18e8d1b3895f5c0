package com.mivorio.dev459376.app704211;

/**
 * Base of the dashboard-style screens; it adds nothing to MivorioActivity.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
