/*
 * Thread whose run tells the shared core to wait and then exit.
 */
package unnamed;

final class BackgroundTask extends Thread
{
    BackgroundTask(UserControllerAction action)
    {
    }

    public final void run()
    {
        UserControllerAction.getCore().waitAndExit();
    }
}
