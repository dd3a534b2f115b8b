package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.AccountLogin;

import nu.xom.Element;
import nu.xom.Elements;

/**
 * Holds the items of one search response, sized by the count the server reports.
 */
public class SearchResults
{
    private int searchCount;
    private SearchItem[] items;

    SearchResults(AccountLogin accountLogin, String pathRoot, Element node)
    {
        this.searchCount = Integer.parseInt(node.getFirstChildElement("SearchCount").getValue());
        // The array length comes from SearchCount, not from the number of Item nodes. Fewer items
        // leave trailing null slots, and more items overflow the array.
        items = new SearchItem[this.searchCount];
        nu.xom.Elements itemNodes = node.getChildElements("Item");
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
