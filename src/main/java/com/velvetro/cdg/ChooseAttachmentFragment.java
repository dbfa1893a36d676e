/*
 * Lets the user attach one file to the issue being built in AddIssue, or skip. Photo, video and
 * PDF go out through startActivityForResult and come back in onActivityResult, matched by request
 * code, while voice is recorded in place by a MediaRecorder kept in fields between two taps of one
 * button. Each captured item is written to a new file in the app's external files directory. Its
 * path is stored on the activity's IssueData after clearAttachment empties all four attachment
 * fields, and then next moves the pager to page 4. The hosting activity must be AddIssue, because
 * clearAttachment and next cast getActivity() to it.
 */
package com.velvetro.cdg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velvetro.cdg.general.IssueData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Step 3 of AddIssue: one attachment, a camera photo, a voice recording, a video or a PDF, kept
 * as a local file; or none. A new attachment replaces an earlier one.
 */
public class ChooseAttachmentFragment extends Fragment {

    /**
     * Request codes that onActivityResult compares to pick the path setter; a successful result
     * whose code matches none of them stores nothing but still advances the pager.
     */
    private static final int PHOTO = 1;
    private static final int VIDEO = 2;
    private static final int PDF = 3;

    /**
     * A non-null recorder means a recording is running, and it is the only state toggleRecording
     * checks to choose start or stop; recording keeps the output path from the start tap until the
     * stop tap.
     */
    MediaRecorder recorder;
    String recording;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_attachment, container, false);
        view.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No output extra is given, so the camera returns only a small thumbnail Bitmap in
                // the "data" extra, which onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PHOTO);
            }
        });
        view.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO);
            }
        });
        view.findViewById(R.id.pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker returns a content Uri in data.getData(), which copy reads through the
                // ContentResolver.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"), PDF);
            }
        });
        view.findViewById(R.id.voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the button so the start branch can change its label.
                toggleRecording((Button) v);
            }
        });
        view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip leaves any attachment fields already set on IssueData as they are.
                next();
            }
        });
        return view;
    }

    /**
     * The first tap starts recording the microphone, the second stops it and attaches the file.
     */
    private void toggleRecording(Button button) {
        try {
            if (recorder == null) {
                // The path is fixed before the recorder is built so it survives in the field until
                // the stop tap hands it to IssueData.
                recording = newFile(".3gp").getAbsolutePath();
                recorder = new MediaRecorder();
                // MediaRecorder needs source, output format, encoder and output file set in this
                // order before prepare and start, or it throws IllegalStateException.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(recording);
                recorder.prepare();
                recorder.start();
                button.setText("Stop recording");
            } else {
                recorder.stop();
                recorder.release();
                recorder = null;
                // Clearing first leaves the voice file as the only attachment, stored through
                // setOutputFile.
                clearAttachment().setOutputFile(recording);
                next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            recorder = null;
            Toast.makeText(getActivity(), "Could not record", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent returns without advancing, so the user stays
        // on this page to choose again.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == PHOTO) {
                // The thumbnail is re-encoded as a JPEG at quality 90 into its own file.
                File file = newFile(".jpg");
                OutputStream out = new FileOutputStream(file);
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // Photos go to setPath, voice to setOutputFile, video to setVideoPath and PDF to
                // setPDFPath.
                clearAttachment().setPath(file.getAbsolutePath());
            } else if (requestCode == VIDEO) {
                clearAttachment().setVideoPath(copy(data, ".mp4"));
            } else if (requestCode == PDF) {
                clearAttachment().setPDFPath(copy(data, ".pdf"));
            }
            // Reached only when the file was stored; any exception above skips the page change and
            // shows the toast.
            next();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Could not attach the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the content the picked intent points at into a new file and returns its path.
     */
    private String copy(Intent data, String extension) throws IOException {
        // The copy reads the picked Uri in 8192-byte chunks until read returns -1, writing only
        // the count read each time.
        File file = newFile(extension);
        InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        out.close();
        in.close();
        return file.getAbsolutePath();
    }

    private File newFile(String extension) {
        // The name is the current time in milliseconds plus the extension, so two files made in
        // the same millisecond would share a name.
        return new File(getActivity().getExternalFilesDir(null), System.currentTimeMillis() + extension);
    }

    /**
     * Emptying all four fields makes a new attachment of any kind replace an earlier one of any
     * kind; the same IssueData is returned so the caller sets exactly one field.
     */
    private IssueData clearAttachment() {
        IssueData myDoubt = ((AddIssue) getActivity()).getMyDoubt();
        myDoubt.setPath(null);
        myDoubt.setOutputFile(null);
        myDoubt.setVideoPath(null);
        myDoubt.setPDFPath(null);
        return myDoubt;
    }

    /**
     * Page 4 is the step after this one, step 3.
     */
    private void next() {
        ((AddIssue) getActivity()).getViewpager().setCurrentItem(4);
    }
}
