/*
 * Tests the documents screen, a five-page pager whose pages list presentations, offers, catalogs,
 * drawings and contracts from the server. The first test switches pages by tab, narrows the offers
 * and drawings with the machine filter dialog, and checks that tapping a row opens a PDF viewer on
 * the server's file URL. The second test fills Realm with rows and opens the screen offline to
 * check that the cached rows still show. The third test gives the two PDF viewers a URL and checks
 * how many pages each shows, and what happens when the file is missing.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetro.cdg.models.CatalogsInfo;
import com.velvetro.cdg.models.ContractInfo;
import com.velvetro.cdg.models.DrawingInfo;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DocumentsTest extends AppHarness {

    /**
     * Reads only the rows the RecyclerView has laid out as children, not the whole adapter, so
     * waits compare against what is on screen.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.ppt_title)).getText().toString());
        }
        return names;
    }

    /**
     * Every page fragment uses the same list id, so one helper serves them all.
     */
    private static RecyclerView list(android.support.v4.app.Fragment page) {
        return page.getView().findViewById(R.id.presentation_list);
    }

    /** Opens the machine filter from the title bar and picks the entry with this name. */
    private static void filter(SelectMachine documents, String machine) {
        // Clicking the spinner shows an AlertDialog. The entry is matched with equals on the
        // adapter item, then clicked with a view built from the adapter, and the test fails if the
        // name is missing.
        documents.findViewById(R.id.machine_spinner).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(machine)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no " + machine + " in the filter");
    }

    @Test
    public void thePagesListTheClientsDocumentsAndFilterByMachine() throws Exception {
        signIn();
        SelectMachine documents = Robolectric.buildActivity(SelectMachine.class).setup().get();
        // One page for each of the five document kinds.
        assertEquals(5, documents.pager.getAdapter().getCount());
        RecyclerView presentations = list(fragment(documents, PresentationFragement.class));
        // Two presentation rows must appear before the titles are compared.
        waitFor("the presentations", () -> presentations.getChildCount() == 2);
        assertEquals("[Company overview, Service plans]", rows(presentations).toString());

        documents.findViewById(R.id.tab_offers).performClick();
        RecyclerView offers = list(fragment(documents, OffersFragement.class));
        waitFor("the offers", () -> offers.getChildCount() == 2);
        // Lets the page finish loading before the filter is opened, so a late response cannot
        // replace the filtered rows afterwards.
        settle();
        filter(documents, "Press 200");
        waitFor("the filter", () -> rows(offers).toString().equals("[Press upgrade offer]"));
        // Choosing "All" brings back both offer rows.
        filter(documents, "All");
        waitFor("all offers", () -> offers.getChildCount() == 2);

        documents.findViewById(R.id.tab_drawings).performClick();
        RecyclerView drawings = list(fragment(documents, DrawingFragement.class));
        waitFor("the drawings", () -> drawings.getChildCount() == 2);
        settle();
        filter(documents, "Lathe A");
        waitFor("the filter", () -> rows(drawings).toString().equals("[Lathe A assembly]"));

        // Storage permission is granted before the tap, so the tap goes on to open the viewer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drawings.getChildAt(0).findViewById(R.id.ppt_title).performClick();
        Intent drawing = nextStarted();
        assertEquals(ViewPdfLandscape.class.getName(), drawing.getComponent().getClassName());
        // The row holds a relative path, and the viewer receives it joined to the server URL.
        assertEquals(server.url() + "media/drawing.pdf", drawing.getStringExtra("url"));
        // The presentations list from the first page is still attached, and its second row opens
        // the contract file.
        presentations.getChildAt(1).findViewById(R.id.ppt_title).performClick();
        assertEquals(server.url() + "media/contract.pdf", nextStarted().getStringExtra("url"));
    }

    @Test
    public void offlineTheCachedRowsShowWithNoInternet() throws Exception {
        signIn();
        // Each row has an id, a name and a relative file URL. The drawing row has no machine.
        JSONArray cached = new JSONArray("[{\"id\": \"t1\", \"name\": \"Maintenance contract 2026\", \"url\": \"media/contract.pdf\"}]");
        JSONArray catalogs = new JSONArray("[{\"id\": \"g1\", \"name\": \"Spare parts catalog\", \"url\": \"media/brochure.pdf\"}]");
        JSONArray drawings = new JSONArray("[{\"id\": \"d9\", \"name\": \"Foundation plan\", \"url\": \"media/drawing.pdf\"}]");
        // closed, as the app's own instances are, so the lists are read from a closed Realm
        Realm realm = Realm.getDefaultInstance();
        // All three kinds are written in one transaction.
        realm.executeTransaction(r -> {
            r.createOrUpdateAllFromJson(ContractInfo.class, cached);
            r.createOrUpdateAllFromJson(CatalogsInfo.class, catalogs);
            r.createOrUpdateAllFromJson(DrawingInfo.class, drawings);
        });
        realm.close();
        // Offline before the screen is built, so any load it starts finds no network.
        setOnline(false);
        SelectMachine documents = Robolectric.buildActivity(SelectMachine.class).setup().get();
        // Index 1 is the catalogs page and index 4 the contracts page. settle() lets each page lay
        // out its rows.
        documents.pager.setCurrentItem(1);
        settle();
        assertEquals("[Spare parts catalog]", rows(list(fragment(documents, CatalogsFragement.class))).toString());
        documents.pager.setCurrentItem(4);
        settle();
        assertEquals("[Maintenance contract 2026]", rows(list(fragment(documents, ContractFragement.class))).toString());
        // A drawing with no machine still appears in the unfiltered list.
        assertEquals("a drawing with no machine", "[Foundation plan]", rows(list(fragment(documents, DrawingFragement.class))).toString());
        // Going offline also shows the no-internet toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet), toast());
    }

    @Test
    public void thePdfScreensShowTheDownloadedPages() throws Exception {
        // This test needs no sign-in. Each viewer takes its file from the url extra, and the waits
        // count the page views it adds.
        ViewPdfActivity pdf = Robolectric.buildActivity(ViewPdfActivity.class,
                new Intent().putExtra("url", server.url() + "media/brochure.pdf")).setup().get();
        waitFor("two pages", () -> pdf.pages.getChildCount() == 2);

        ViewPdfLandscape landscape = Robolectric.buildActivity(ViewPdfLandscape.class,
                new Intent().putExtra("url", server.url() + "media/contract.pdf")).setup().get();
        waitFor("three pages", () -> landscape.pages.getChildCount() == 3);
        // Reads the orientation declared for the landscape viewer in the manifest.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(landscape.getComponentName(), 0).screenOrientation);

        ViewPdfActivity missing = Robolectric.buildActivity(ViewPdfActivity.class,
                new Intent().putExtra("url", server.url() + "media/none.pdf")).setup().get();
        // A missing file gives this toast and adds no pages.
        waitFor("the message", () -> "Could not open the document".equals(toast()));
        assertEquals(0, ((ViewGroup) missing.pages).getChildCount());
    }
}
