/*
 * Asks the runtime for garbage collection every four seconds until interrupted.
 */
package Belvono;

final class GcThread extends Thread {
    public final void run() {
        try {
			while (true) {
				sleep(4000L);
				Runtime.getRuntime().gc();
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
    }
}
