/*
 * Presents a checklist of point-of-interest kinds read from an XML definitions asset and returns
 * the chosen ones to the caller. onCreate picks the asset and parsing branch from the
 * EXTRA_OBJECTS_TYPE extra, flattens each category and its poi elements into one PoiItem list, and
 * hands that list to PoiAdapter. The click listener, enableCleanButt and the menu callbacks share
 * that list and the mIsSelected flag: a category row is marked by a null isSelected, and the
 * unselect and ok actions are shown only while some item row is checked. On ok the checked items
 * are written into the launching intent as string-list extras and returned with RESULT_OK.
 */
package com.lorlenor.trackwork.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ObjectsActivity extends ActivityBase
{
    /**
     * Key of the mode extra read in onCreate; its value is compared with OBJECTS_TYPE_FRM and
     * OBJECTS_TYPE_OSM to choose the definitions asset, parsing branch, help text, row text colour
     * and result extras.
     */
    public static final String EXTRA_OBJECTS_TYPE = "EXTRA_OBJECTS_TYPE";

    public static final String OBJECTS_TYPE_OSM = "OSM";
    public static final String OBJECTS_TYPE_FRM = "FRM";

    /**
     * Result extras: FRM mode fills all three as parallel lists, while OSM mode fills only
     * EXTRA_POI_TYPES, and fills it with item names.
     */
    public static final String EXTRA_GPX_FILES = "EXTRA_GPX_FILES";
    public static final String EXTRA_POI_TYPES = "EXTRA_POI_TYPES";
    public static final String EXTRA_POI_NAMES = "EXTRA_POI_NAMES";

    private ListView mListView;
    /**
     * True while at least one item row is checked; onPrepareOptionsMenu uses it to show or hide
     * the unselect and ok actions.
     */
    private boolean mIsSelected;

    private String mObjectsType;
    /**
     * Flat list in display order, each category row followed by its poi rows, so an index here is
     * the same as a ListView position.
     */
    private List<PoiItem> mPoiItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        mObjectsType = getIntent().getStringExtra(EXTRA_OBJECTS_TYPE);

        // set window title
        getSupportActionBar().setTitle(R.string.label_objects);

        // set help text
        TextView helpTextView = findViewById(R.id.helpTextView);
        // If the mode matches neither constant, the help text is left unchanged.
        if (mObjectsType.equals(OBJECTS_TYPE_FRM))
            helpTextView.setText(R.string.help_poi_offline);
        else if (mObjectsType.equals(OBJECTS_TYPE_OSM))
            helpTextView.setText(R.string.help_poi_online);

        // handle list view
        mListView = findViewById(R.id.listView);
        mListView.setOnItemClickListener((parent, viewClicked, position, id) ->
        {
            PoiItem poiItem = mPoiItems.get(position);
            if (poiItem.isSelected == null) return; // category row clicked -> no action
            CheckBox checkBox = viewClicked.findViewById(R.id.checkBox);
            // The checkbox is toggled first and the model is then set from it, so the view and the
            // model hold the same value.
            checkBox.setChecked(!checkBox.isChecked());
            poiItem.isSelected = checkBox.isChecked();
            // Checking an item can only turn the flag on, so it is set directly; unchecking needs
            // enableCleanButt's full scan because other items may still be checked.
            if (poiItem.isSelected)
            {
                mIsSelected = true;
                invalidateOptionsMenu();
            }
            else
            {
                enableCleanButt();
            }
        });

        // The list exists before parsing starts, so a parse failure still leaves a list for the
        // adapter and for enableCleanButt.
        mPoiItems = new ArrayList<>();

        // reading POI definitions file
        String definitionsFile = null;
        // The asset name comes from a string resource for each mode.
        if (mObjectsType.equals(OBJECTS_TYPE_FRM)) definitionsFile = getResources().getString(R.string.def_poi_frm);
        else if (mObjectsType.equals(OBJECTS_TYPE_OSM)) definitionsFile = getResources().getString(R.string.def_poi_osm);
        // try-with-resources closes the asset stream; on an IO, parse or configuration error a
        // toast is shown and any rows added before the failure stay in the list.
        try (InputStream inputStream = getAssets().open(definitionsFile))
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            Element rootElement = doc.getDocumentElement();

            if (mObjectsType.equals(OBJECTS_TYPE_FRM))
            {
                // getElementsByTagName matches all descendants in document order, so categories
                // appear in the order they occur in the file.
                NodeList categories = rootElement.getElementsByTagName("category");

                for (int i = 0; i < categories.getLength(); ++i)
                {
                    PoiItem categoryItem = new PoiItem();
                    // When app_lang is "en" the category label comes from the "name" attribute,
                    // otherwise from the "nazov" attribute.
                    if (getResources().getString(R.string.app_lang).equals("en"))
                        categoryItem.name = categories.item(i).getAttributes().getNamedItem("name").getTextContent();
                    else
                        categoryItem.name = categories.item(i).getAttributes().getNamedItem("nazov").getTextContent();
                    // A category row keeps isSelected, id and type null; the null isSelected is
                    // what the listener, adapter and menu actions test.
                    mPoiItems.add(categoryItem);

                    // Only poi elements inside this category element are read, so each poi is
                    // listed under its own category.
                    NodeList pois = ((Element) categories.item(i)).getElementsByTagName("poi");
                    for (int j = 0; j < pois.getLength(); ++j)
                    {
                        PoiItem poiItem = new PoiItem();
                        Element poi = (Element) pois.item(j);
                        // getValue returns "" for a missing child element; the id later forms the
                        // result file name "FRM_" + id.
                        poiItem.id = getValue(poi, "id");
                        // Same language choice as for the category label, but read from child
                        // elements instead of attributes.
                        poiItem.name = getValue(poi, getResources().getString(R.string.app_lang).equals("en") ? "name" : "nazov");
                        poiItem.type = getValue(poi, "type");
                        poiItem.isSelected = false;
                        mPoiItems.add(poiItem);
                    }
                }
            }
            else if (mObjectsType.equals(OBJECTS_TYPE_OSM))
            {
                NodeList categories = rootElement.getElementsByTagName("category");

                for (int i = 0; i < categories.getLength(); ++i)
                {
                    PoiItem categoryItem = new PoiItem();
                    // In OSM mode the category label always comes from the "name" attribute,
                    // whatever the app language.
                    categoryItem.name = categories.item(i).getAttributes().getNamedItem("name").getTextContent();
                    mPoiItems.add(categoryItem);

                    NodeList pois = ((Element) categories.item(i)).getElementsByTagName("poi");
                    for (int j = 0; j < pois.getLength(); ++j)
                    {
                        PoiItem poiItem = new PoiItem();
                        // An OSM poi row uses the element's whole text as its name and has no id
                        // or type.
                        poiItem.name = pois.item(j).getTextContent();
                        poiItem.isSelected = false;
                        mPoiItems.add(poiItem);
                    }
                }
            }
        }
        catch (IOException | SAXException | ParserConfigurationException e)
        {
            Utils.toastNegative(this, R.string.message_poi_def_error, e);
        }

        // display POI list
        PoiAdapter poiAdapter = new PoiAdapter(this, mPoiItems);
        mListView.setAdapter(poiAdapter);

        // All items start unchecked, so this scan sets mIsSelected to false and refreshes the menu
        // with both actions hidden.
        enableCleanButt();
    }

    /**
     * Recomputes mIsSelected by scanning for any checked item row and stops at the first one; for
     * rows [category, A unchecked, B checked] it returns true at B. invalidateOptionsMenu makes
     * onPrepareOptionsMenu run again with the new value.
     */
    private void enableCleanButt()
    {
        for (PoiItem poiItem : mPoiItems)
        {
            if (poiItem.isSelected != null && poiItem.isSelected)
            {
                mIsSelected = true;
                invalidateOptionsMenu();
                return;
            }
        }
        mIsSelected = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Both actions depend on the same flag, so they always appear and disappear together.
        MenuItem itemUnselect = menu.findItem(R.id.action_unselect);
        itemUnselect.setVisible(mIsSelected);
        MenuItem itemOk = menu.findItem(R.id.action_ok);
        itemOk.setVisible(mIsSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_unselect)
        {
            // Model flags are cleared for every item row. Views that are not attached pick up the
            // cleared state when getView binds them; attached rows are found by their position
            // less the first visible one.
            for (int i = 0; i < mListView.getAdapter().getCount(); ++i)
            {
                if (mPoiItems.get(i).isSelected == null) continue; // category row -> no action
                // A child index is the position less the first visible position; with first
                // visible 5, position 7 is child 2, and a row that is off screen gives null.
                View viewClicked = mListView.getChildAt(i - mListView.getFirstVisiblePosition());
                if (viewClicked != null)
                    ((CheckBox) viewClicked.findViewById(R.id.checkBox)).setChecked(false);
                // The model is cleared whether or not a view was found.
                mPoiItems.get(i).isSelected = false;
            }
            mIsSelected = false;
            invalidateOptionsMenu();
        }
        else if (item.getItemId() == R.id.action_ok)
        {
            // handle selection
            if (mObjectsType.equals(OBJECTS_TYPE_FRM))
            {
                ArrayList<String> poiFiles = new ArrayList<>();
                ArrayList<String> poiTypes = new ArrayList<>();
                ArrayList<String> poiNames = new ArrayList<>();
                for (PoiItem poiItem : mPoiItems)
                {
                    // Category rows (null) and unchecked rows are skipped.
                    if (poiItem.isSelected == null || !poiItem.isSelected) continue; // not selected item
                    // Index i of the three lists always describes the same item.
                    poiFiles.add("FRM_" + poiItem.id);
                    poiTypes.add(poiItem.type);
                    poiNames.add(poiItem.name);
                }
                getIntent().putStringArrayListExtra(EXTRA_GPX_FILES, poiFiles);
                getIntent().putStringArrayListExtra(EXTRA_POI_TYPES, poiTypes);
                getIntent().putStringArrayListExtra(EXTRA_POI_NAMES, poiNames);
            }
            else if (mObjectsType.equals(OBJECTS_TYPE_OSM))
            {
                // In OSM mode the selected names are returned under the EXTRA_POI_TYPES key.
                ArrayList<String> poiNames = new ArrayList<>();
                for (PoiItem poiItem : mPoiItems)
                    if (poiItem.isSelected != null && poiItem.isSelected)
                        poiNames.add(poiItem.name);
                getIntent().putStringArrayListExtra(EXTRA_POI_TYPES, poiNames);
            }

            // return result to caller
            setResult(RESULT_OK, getIntent());
            finish();
        }
        else
        {
            // Items not handled here go to the base class; handled ones fall through to return
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns the text of the first descendant element with the given tag, or "" when there is
     * none, so a missing child element does not throw.
     */
    private String getValue(Element parent, String tag)
    {
        NodeList nodeList = parent.getElementsByTagName(tag);
        if (nodeList.getLength() == 0) return "";
        return nodeList.item(0).getTextContent();
    }

    /**
     * The boxed Boolean gives three states: null for a category row, and true or false for a
     * checked or unchecked item row.
     */
    private class PoiItem
    {
        public Boolean isSelected;
        public String id;
        public String name;
        public String type;
    }

    /**
     * Binds PoiItem rows into the item_list layout. Each bind resets visibility, background and
     * colour, because a recycled view may last have shown the other row kind.
     */
    private class PoiAdapter extends ArrayAdapter<PoiItem>
    {
        Context mContext;

        public PoiAdapter(Context context, List<PoiItem> datas)
        {
            super(context, 0, datas);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            // The image is hidden on every row.
            convertView.findViewById(R.id.imageView).setVisibility(View.GONE);

            ViewGroup viewGroup = convertView.findViewById(R.id.textViewLayout);

            CheckBox checkBox = convertView.findViewById(R.id.checkBox);

            TextView textView = convertView.findViewById(R.id.textView);

            PoiItem poiItem = getItem(position);

            // A category row gets no checkbox, an olive background and black text.
            if (poiItem.isSelected == null) // category
            {
                checkBox.setVisibility(View.GONE);

                viewGroup.setBackgroundResource(R.color.olive_light);

                textView.setTextColor(Color.BLACK);
            }
            else // subitem
            {
                checkBox.setVisibility(View.VISIBLE);
                // The checkbox is set from the model so that a recycled view shows this row's
                // state; the background is cleared in case the view last held a category.
                checkBox.setChecked(poiItem.isSelected);
                viewGroup.setBackgroundResource(0);

                // Item text colour depends on the mode.
                if (mObjectsType.equals(OBJECTS_TYPE_FRM))
                    textView.setTextColor(ContextCompat.getColor(mContext, android.R.color.tab_indicator_text));
                else if (mObjectsType.equals(OBJECTS_TYPE_OSM))
                    textView.setTextColor(Color.BLUE);
            }

            textView.setText(poiItem.name);

            return convertView;
        }
    }
}
