// Stand-in for the Flutter engine (io.flutter embedding, not served here): no Dart VM, only the
// DartExecutor whose messenger the app registers its channels on.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
