/*
 * Builds one consult on the server with an image, a voice file and a report, moves it to
 * upperFeedbacked and opens it on the feedback screen. The test then checks that each item is
 * downloaded to a local file whose bytes match the server's copy, and that each opens its viewer.
 * ShadowMediaPlayer listeners capture every player the app creates and give all sources a fixed
 * duration. find searches the view tree for the custom voice and report views. Visit setup comes
 * from ConsultFlowTest's static helpers.
 */
package com.ralsara.doctoreach;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.ralsara.doctoreach.activities.BigImageActivity;
import com.ralsara.doctoreach.activities.ConsultFeedbackActivity;
import com.ralsara.doctoreach.activities.PDFDetailActivity;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.views.ViewConsultPdf;
import com.ralsara.doctoreach.views.ViewContentVoice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.ralsara.doctoreach.ConsultFlowTest.BASE;
import static com.ralsara.doctoreach.ConsultFlowTest.extras;
import static com.ralsara.doctoreach.ConsultFlowTest.fetch;
import static com.ralsara.doctoreach.ConsultFlowTest.fragmentView;
import static com.ralsara.doctoreach.ConsultFlowTest.freshUser;
import static com.ralsara.doctoreach.ConsultFlowTest.jpeg;
import static com.ralsara.doctoreach.ConsultFlowTest.moveTo;
import static com.ralsara.doctoreach.ConsultFlowTest.newVisit;
import static com.ralsara.doctoreach.ConsultFlowTest.put;
import static com.ralsara.doctoreach.ConsultFlowTest.shows;
import static com.ralsara.doctoreach.ConsultFlowTest.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: a consult's voice, report and image, fetched by their keys and opened from the feedback screen. */
public class MediaTest extends AppTestCase {

    @Test
    public void voicePlaysReportAndImageOpen() throws Exception {
        // An upper doctor is needed to feed back on the consult before the feedback screen has
        // content.
        String[] upper = freshUser("上级医生");
        login(BASE);
        String base = session.getToken();
        String id = newVisit(base);
        String image = upload("image", id, base, "ecg.jpg", jpeg());
        String voice = upload("audio", id, base, "AUD_1.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        put("/v1/visit/data/box", "id=" + id + "&text=12345678901234567890123", base);
        moveTo(id, "upperFeedbacked", base, upper);
        Visit visit = fetch(base, id);
        // The report is the visit's third data entry once it has been moved to upperFeedbacked.
        String report = visit.data.get(2).getUrl();
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every player the app creates, so the test can reach the one behind the voice view.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports a duration of 3000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<ConsultFeedbackActivity> screen = start(ConsultFeedbackActivity.class, extras(visit));
        ConsultFeedbackActivity a = screen.get();

        ViewContentVoice voiceView = find(a.findViewById(R.id.content_main), ViewContentVoice.class);
        // The download progress animation is hidden once the voice file has been fetched.
        waitFor("voice download", () -> voiceView.findViewById(R.id.gifView).getVisibility() == View.GONE);
        assertArrayEquals(server.file(voice), Files.readAllBytes(FileManager.getFileByKey(a, voice).toPath()));
        voiceView.performClick();
        // Clicking the voice view starts the first player created.
        assertTrue(players.get(0).isPlaying());

        ViewConsultPdf pdfView = find(a.findViewById(R.id.content_main), ViewConsultPdf.class);
        waitFor("report download", () -> shows(pdfView, "点击查看详情"));
        File pdf = FileManager.getFileByKey(a, report);
        assertArrayEquals(server.file(report), Files.readAllBytes(pdf.toPath()));
        // The report view opens the MuPDF reader with the downloaded file; in the test its content
        // view shows text beginning with the file name and a newline.
        pdfView.performClick();
        Intent mupdf = nextStarted();
        assertEquals(MuPDFActivity.class.getName(), mupdf.getComponent().getClassName());
        MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class, mupdf).setup().get();
        String shown = ((TextView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.startsWith(pdf.getName() + "\n"));
        PDFDetailActivity detail = open(PDFDetailActivity.class, bundle(report));
        // PDFDetailActivity, given the same report key, must show the same text.
        assertEquals(shown, text(detail, R.id.pdfView));

        click(a, R.id.next);
        // next switches the screen to the tiles view, whose radio group appears once it is built.
        waitFor("tiles", () -> a.findViewById(R.id.radioGroup) != null);
        ViewGroup row = (ViewGroup) ((ViewGroup) fragmentView(a).findViewById(R.id.layout_content)).getChildAt(0);
        // A long click on the first tile opens the big image view with that image's key.
        row.getChildAt(0).performLongClick();
        Intent big = nextStarted();
        assertEquals(image, big.getStringExtra("extra_params"));
        BigImageActivity viewer = Robolectric.buildActivity(BigImageActivity.class, big).setup().get();
        ImageView iv = viewer.findViewById(R.id.iv_image);
        // Waits until the decoded bitmap has the uploaded JPEG's size, 40 by 30.
        waitFor("image", () -> iv.getDrawable() instanceof BitmapDrawable && size(iv).equals("40x30"));
        // The image loader's cached file for the server URL must hold the uploaded bytes.
        assertArrayEquals(server.file(image),
                Files.readAllBytes(FileManager.getImageLoaderFileFromUrl(server.url() + "/files/" + image).toPath()));

        screen.pause().stop().destroy();
        // Destroying the feedback screen must release the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /**
     * Gives the bitmap size as width x height, for example 40x30.
     */
    private static String size(ImageView iv) {
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    /**
     * Wraps a file key under extra_params, the key the viewer screens read.
     */
    private static Bundle bundle(String path) {
        Bundle b = new Bundle();
        b.putString("extra_params", path);
        return b;
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, or null if none
     * matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
