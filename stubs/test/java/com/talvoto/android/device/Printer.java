package com.talvoto.android.device;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's print framework and a printer, which Robolectric does not run (its
 * PrintManager takes a job and drops it): a shadow of PrintManager, for @Config(shadows =
 * Printer.class). Each job handed to print() is spooled as the framework would: its adapter is
 * started, laid out, asked to write all pages into a file, and finished. The job names and the
 * bytes each job printed are kept.
 */
@Implements(PrintManager.class)
public class Printer {

    private static final List<String> jobs = new ArrayList<>();
    private static final List<byte[]> printed = new ArrayList<>();

    public static List<String> jobs() {
        return jobs;
    }

    public static List<byte[]> printed() {
        return printed;
    }

    @Resetter
    public static void reset() {
        jobs.clear();
        printed.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes)
            throws IOException {
        File paper = File.createTempFile("printed", ".pdf");
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, null);
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(paper, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                    });
        }
        adapter.onFinish();
        jobs.add(printJobName);
        printed.add(Files.readAllBytes(paper.toPath()));
        paper.delete();
        return null;
    }
}
