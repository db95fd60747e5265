/*
 * No-argument callback; whoever registers it may show mascot dialogs from onReady on.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

/**
 * Called once the mascot dialog layer is attached to a screen and can show dialogs.
 */
public interface DialogReadyCallback {
    void onReady();
}
