/*
 * Checks PdfDocumentAdapter.onWrite: it should copy the file named in its constructor into the
 * print descriptor and report all pages, or report failure when that file is missing. write()
 * connects the adapter, a descriptor on the target file and a Result callback, then returns the
 * callback to be inspected.
 */
package com.talvoto.android.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfDocumentAdapterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records whichever callback runs; a field left null means its callback never ran, which is
     * how the failure test tells the two results apart.
     */
    static class Result extends PrintDocumentAdapter.WriteResultCallback {
        PageRange[] pages;
        CharSequence error;

        @Override
        public void onWriteFinished(PageRange[] pages) {
            this.pages = pages;
        }

        @Override
        public void onWriteFailed(CharSequence error) {
            this.error = error;
        }
    }

    private Result write(String source, File target) throws Exception {
        PdfDocumentAdapter adapter = new PdfDocumentAdapter(RuntimeEnvironment.getApplication(), source);
        Result result = new Result();
        // The descriptor is closed as soon as onWrite returns, so the checks assume the adapter
        // finishes writing and reports its result within that call.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(target,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), result);
        }
        return result;
    }

    @Test
    public void printingCopiesThePdfByteForByte() throws Exception {
        // These bytes are not a real PDF, so the adapter must copy them unread for the comparison
        // to pass.
        byte[] pdf = new byte[40000];
        for (int i = 0; i < pdf.length; i++) {
            pdf[i] = (byte) (i * 31);
        }
        File source = tmp.newFile("PatientRecordings.pdf");
        Files.write(source.toPath(), pdf);
        File printed = tmp.newFile("printed.pdf");

        Result result = write(source.getAbsolutePath(), printed);

        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, result.pages);
        assertArrayEquals(pdf, Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void aMissingReportFailsTheWrite() throws Exception {
        Result result = write(new File(tmp.getRoot(), "absent.pdf").getAbsolutePath(), tmp.newFile("printed.pdf"));

        // A missing source must call onWriteFailed with a message and must not call
        // onWriteFinished.
        assertNotNull(result.error);
        assertEquals(null, result.pages);
    }
}
