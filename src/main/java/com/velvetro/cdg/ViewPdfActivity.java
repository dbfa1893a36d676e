/*
 * Shows a PDF from the "url" extra. onCreate sets the title bar to the URL's last path segment and
 * starts DownloadPdf, whose background step copies the URL's stream into a file of that name in
 * the external files folder. Its onPostExecute runs on the main thread and hands the file to
 * showPages, which renders every page to a screen-wide bitmap and appends it to pages; an
 * exception there becomes a toast. pages is set before the task starts because the images are
 * added to it.
 */
package com.velvetro.cdg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Downloads the PDF named by the "url" extra into the app's external files folder and shows its
 * pages, one image each, in a scrolling list.
 */
public class ViewPdfActivity extends AppCompatActivity {

    /**
     * Vertical container the page images are appended to, in page order.
     */
    LinearLayout pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pdf);
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // One value feeds both the title and the download: for a URL ending in docs/manual.pdf,
        // the title and the saved file name are both manual.pdf.
        String url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.title_bar)).setText(Uri.parse(url).getLastPathSegment());
        pages = findViewById(R.id.pdf_pages);
        new DownloadPdf().execute(url);
    }

    private void showPages(File file) throws Exception {
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        int width = getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            // Keeps the page's aspect ratio at screen width: a 612 by 792 page on a 1080-pixel
            // screen gives 1080 * 792 / 612 = 1397 rows. Multiplying first means integer division
            // loses only the final fraction.
            Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
            // Page content is drawn over this white fill, so areas the page leaves unpainted show
            // white instead of transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer allows one open page at a time, so each page is closed before the next
            // openPage.
            page.close();
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setPadding(0, 0, 0, 8);
            pages.addView(image);
        }
        renderer.close();
    }

    private class DownloadPdf extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... urls) {
            try {
                // A later download with the same file name overwrites this file.
                File file = new File(getExternalFilesDir(null), Uri.parse(urls[0]).getLastPathSegment());
                InputStream in = new URL(urls[0]).openStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            try {
                showPages(file);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ViewPdfActivity.this, "Could not open the document", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
