// Stand-in for Qt's Android binding (QtActivity), which no registry serves: a bare Activity,
// so the project's activities run on Android without the Qt application behind them.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
