// Stand-in for io.flutter.plugin.common.PluginRegistry (Flutter engine, not served here).
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
