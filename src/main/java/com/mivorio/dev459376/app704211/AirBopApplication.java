// Stand-in for the AirBop push-message service's Application base class; push messages are not
// rebuilt, so it adds nothing to Application.
package com.mivorio.dev459376.app704211;

import android.app.Application;

/**
 * Declares nothing, so the app's Application object behaves exactly as android.app.Application.
 */
public class AirBopApplication extends Application {
}
