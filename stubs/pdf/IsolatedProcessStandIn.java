/*
 * Stand-in for PdfPreviewService's own process. The manifest runs the service isolated
 * (android:isolatedProcess, process ":pdf_preview"), so on a device its Process.myUid() is an
 * isolated uid, not the app's. On the host the service runs in this JVM on its worker thread
 * "pdf-preview"; this shadow (named in robolectric.properties) gives that thread the isolated uid
 * and every other thread the app's. It is Java because Kotlin can't hide ShadowProcess's static
 * myUid().
 */
package stubs.pdf;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class IsolatedProcessStandIn extends ShadowProcess {
    /** The first of Android's isolated uids (Process.FIRST_ISOLATED_UID). */
    private static final int ISOLATED_UID = 99000;

    @Implementation
    protected static int myUid() {
        return "pdf-preview".equals(Thread.currentThread().getName()) ? ISOLATED_UID : ShadowProcess.myUid();
    }
}
