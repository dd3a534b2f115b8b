package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.AccountLogin;

import nu.xom.Element;
import nu.xom.Elements;

/**
 * Holds the items of one search response, and the count the server reports.
 */
public class SearchResults
{
    private int searchCount;
    private SearchItem[] items;

    SearchResults(AccountLogin accountLogin, String pathRoot, Element node)
    {
        this.searchCount = Integer.parseInt(node.getFirstChildElement("SearchCount").getValue());
        Elements itemNodes = node.getChildElements("Item");
        // The array holds one entry per Item node; SearchCount may count more or fewer.
        items = new SearchItem[itemNodes.size()];
        for (int idx = 0; idx < itemNodes.size(); idx++)
        {
            items[idx] = new SearchItem(accountLogin, pathRoot, itemNodes.get(idx));
        }

    }

    public int getSearchCount()
    {
        return this.searchCount;
    }

    public SearchItem[] getItems()
    {
        return this.items;
    }
}
