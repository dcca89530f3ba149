/*
 * Feeds an existing PDF file to the Android print framework. onLayout reports one document of
 * unknown page count, and onWrite then copies the file's bytes unchanged into the descriptor the
 * framework supplies. Both streams are wrapped by Sentry so that the file I/O is recorded.
 * Cancellation is checked during layout and before each chunk of the copy is written.
 */
package com.talvoto.android.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfDocumentAdapter extends PrintDocumentAdapter{
    Context context;
    String pathName;
    public PdfDocumentAdapter(Context context,String pathName) {
        this.context = context;
        this.pathName = pathName;
    }
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
        if(cancellationSignal.isCanceled()){
            layoutResultCallback.onLayoutCancelled();
        }else{
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("PatientRecordings");
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
            // The second argument tells the framework the content changed only when the print
            // attributes did, so an unchanged layout does not force a rewrite.
            layoutResultCallback.onLayoutFinished(builder.build(),!newAttributes.equals(oldAttributes));
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        FileInputStream input = null;
        OutputStream output = null;
        try{
            File file = new File(pathName);
            input = SentryFileInputStream.Factory.create(new FileInputStream(file),file);
            output = SentryFileOutputStream.Factory.create(new FileOutputStream(parcelFileDescriptor.getFileDescriptor()),parcelFileDescriptor.getFileDescriptor());

            // Copies 16,384 bytes at a time until read returns -1 at end of file; a 40,000-byte
            // file takes three reads of 16,384, 16,384 and 7,232 bytes.
            byte[] buf = new byte[16384];
            int bytesRead;
            while((bytesRead = input.read(buf)) >= 0){
                if(cancellationSignal.isCanceled()) {
                    break;
                }else{
                    output.write(buf,0,bytesRead);
                }
            }
            // A cancel seen mid-copy leaves partial output, which is reported as cancelled rather
            // than finished; a finished copy is reported as all pages because the PDF is passed
            // through whole.
            if(cancellationSignal.isCanceled()){
                writeResultCallback.onWriteCancelled();
            }else{
                writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        }catch (Exception e){
            writeResultCallback.onWriteFailed(e.getMessage());
            e.printStackTrace();
        }finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
}
