/*
 * Formats Timber log tags as the default tag plus the method name and line number, e.g. "hole
 * [ChatActivity:onCreate 42] L ".
 */
package my.altetia.roomietools.utils;

import timber.log.Timber;

public class MyDebugTree extends Timber.DebugTree {
    @Override
    protected String createStackElementTag(StackTraceElement element) {
        return String.format("hole [%s:%s %s] L ",
                super.createStackElementTag(element),
                element.getMethodName(),
                element.getLineNumber());
    }
}
