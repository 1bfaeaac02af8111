/*
 * Reads an XML country list and adds each complete country to the adapter as it is read, using
 * Android's SAX element-listener API. parse binds end-text listeners for the code, name and
 * flag_url children of each country element to three fields. The end-of-country listener builds a
 * Country from those fields and then clears them. Errors are logged rather than thrown, so
 * countries added before a failure stay in the adapter.
 */
package com.motorola.cmp.community;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.motorola.cmp.R;
import com.motorola.cmp.adapters.CountryAdapter;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.model.Country;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class CountryParser
{
    private final Context mContext;

    private final CountryAdapter mAdapter;

    private static final String NAMESPACE = "";

    // Item members
    private String mCountryCode;

    /**
     * With mCountryCode and mFlagUrl, holds the current country's child text between that child's
     * end event and the end of the enclosing country element; null means the child has not been
     * seen yet.
     */
    private String mCountryName;

    private String mFlagUrl;

    /**
     * Parses a country feed into the given adapter
     * 
     * @param context
     * @param listAdapter
     */
    public CountryParser(Context context, CountryAdapter listAdapter)
    {
        mContext = context;
        mAdapter = listAdapter;
    }

    public void parse(InputStream is)
    {
        // Sets a process-wide property that XMLReaderFactory.createXMLReader reads below to pick
        // the SAX driver class.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        // Listeners fire only on the path countries/country/(code|name|flag_url); elements
        // anywhere else are ignored.
        RootElement root = new RootElement(NAMESPACE, "countries");
        Element countryNode = root.getChild(NAMESPACE, "country");

        Element countryCodeNode = countryNode.getChild(NAMESPACE, "code");
        Element nameNode = countryNode.getChild(NAMESPACE, "name");
        Element flagNode = countryNode.getChild(NAMESPACE, "flag_url");

        flagNode.setEndTextElementListener(new EndTextElementListener()
        {

            public void end(String body)
            {
                mFlagUrl = body;
            }
        });

        countryCodeNode.setEndTextElementListener(new EndTextElementListener()
        {

            public void end(String body)
            {
                mCountryCode = body;
            }
        });

        nameNode.setEndTextElementListener(new EndTextElementListener()
        {

            public void end(String body)
            {
                mCountryName = body;
            }
        });

        countryNode.setEndElementListener(new EndElementListener()
        {
            public void end()
            {
                // An entry without a code or a name can be neither listed nor opened, so it is
                // skipped; a missing flag is allowed.
                if (mCountryCode != null && mCountryName != null) {
                    Country c = new Country(mCountryCode, mCountryName, mFlagUrl);
                    mAdapter.addItem(c);
                }
                // Clearing after every entry keeps values from leaking forward: without it, a
                // country with no flag_url would get the previous country's flag, and a country
                // with no code would still be added with the previous code.
                mCountryCode = null;
                mCountryName = null;
                mFlagUrl = null;
            }
        });

        try
        {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(root.getContentHandler());
            reader.parse(new InputSource(is));
        }
        catch (Exception e)
        {
            Log.e(mContext.getString(R.string.app_name), "Failure parsing country feed", e);
        }
    }
}
