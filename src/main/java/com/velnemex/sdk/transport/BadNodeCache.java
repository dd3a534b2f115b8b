/*
 * Keeps a set of bad host names and, on a background thread, re-pings each one after a hold
 * period, dropping it once it answers. addNodeName records a host with an expiry of now plus the
 * ping interval. run wakes every timer interval, gathers hosts whose expiry has passed and that
 * have no ping running, and starts a PingNode thread per host. PingNode fetches the host's
 * Version.ashx document and then, under the lock, removes the host or pushes its expiry out
 * another ping interval. All map and Node state is guarded by this object's monitor, and no host
 * leaves the list until start() is called.
 */
package com.velnemex.sdk.transport;

import com.velnemex.sdk.common.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

/**
 * 
 * This class provides caching of bad upload nodes
 *
 */
public class BadNodeCache extends Thread
{
    // constants
    public static final int TIMER_INTERVAL_MSEC = 10000;   // thread timer triggers every 10 secs
    /**
     * 300000 ms is 5 minutes, so with the 10-second timer a node added at time 0 is pinged on the
     * first tick after 300 s, at roughly 300 to 310 s.
     */
    public static final int PING_INTERVAL_MSEC = 300000;  // cache bad nodes for 5 minutes

    // members
    private int timerIntervalMsec;  
    private int pingIntervalMsec;
    private HashMap<String, Node> badNodes = new HashMap<String, Node>();

    // for testing
    public static void main(String args[])
    {
        BadNodeCache bnc = new BadNodeCache(3000, 5000);
        bnc.start();
        bnc.addNodeName("1.1.1.1");
        while (true)
        {
            try
            {
                Thread.sleep(2000);
            } catch (InterruptedException ex)
            {
            }
            String[] badList = bnc.getNodeNameList();
            String list = "";
            for (String nodeName : badList)
            {
                list += nodeName;
            }
            System.out.println("bad list " + list);
        }
    }

    private BadNodeCache() { }

    public BadNodeCache(int timerIntervalMsec, int pingIntervalMsec)
    {
        this.timerIntervalMsec = timerIntervalMsec;
        this.pingIntervalMsec = pingIntervalMsec;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE the first time getInstance touches this class, using
     * the default intervals; getInstance does not start the thread.
     */
    private static class SingletonHolder
    {
        private static final BadNodeCache INSTANCE = new BadNodeCache(TIMER_INTERVAL_MSEC, PING_INTERVAL_MSEC);
    }

    public static BadNodeCache getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Computes the expiry before taking the lock, then overwrites an existing node's expiry or
     * inserts a new node, so adding a name twice keeps one entry and only postpones its ping.
     */
    public void addNodeName(String nodeName)
    {
        System.out.println("BadNodeCache: Adding " + nodeName);
        GregorianCalendar newExpireDate = new GregorianCalendar();
        newExpireDate.add(GregorianCalendar.MILLISECOND, pingIntervalMsec);
        synchronized (this)
        {
            if (badNodes.containsKey(nodeName) == true)
            {
                Node node = badNodes.get(nodeName);
                node.setExpireTime(newExpireDate);
            }
            else
            {
                Node node = new Node(nodeName, newExpireDate);
                badNodes.put(nodeName, node);
            }
        }
    }

    /**
     * Copies the names under the lock, so callers can iterate the result while other threads
     * change the map; an empty cache gives a zero-length array.
     */
    public synchronized String[] getNodeNameList()
    {
        Set<String> keys = badNodes.keySet();
        String[] nodeNames = new String[keys.size()];
        keys.toArray(nodeNames);
        return nodeNames;
    }

    // pings the bad node if its timer expires and removes it from the list if
    // it is alive
    @Override
    public void run()
    {
        ArrayList<Node> nodesToCheck = new ArrayList<Node>();

        while (true)
        {
            nodesToCheck.clear();

            // find nodes that need to be pinged
            synchronized (this)
            {
                // Iterating the key set here is only valid because every change to badNodes
                // happens under this same monitor; otherwise the iterator could throw
                // ConcurrentModificationException.
                for (String nodeName : badNodes.keySet())
                {
                    Node node = badNodes.get(nodeName);
                    if (node.getExpireTime().before(new GregorianCalendar())
                            && node.getIsPingInProgress() == false)
                    {
                        nodesToCheck.add(node);
                    }
                }
            }

            // start a background thread to ping each ready node
            for (Node node : nodesToCheck)
            {
                // Each ping gets its own thread so a slow host does not delay the next pass; the
                // in-progress flag is set inside PingNode rather than here, so two passes can
                // start threads for one node and PingNode's own check stops the second.
                PingNode thread = new PingNode(node);
                thread.start();
            }

            // sleep for cache interval until the next one should fire
            try
            {
                Thread.sleep(timerIntervalMsec);
            } catch (InterruptedException ex)
            {
            }
        }
    }

    // static method that attempts to fetch the nodes version to determine its status
    private static boolean isNodeReachable(String host)
    {
        // Returns true only when the host answers an HTTP request for /ws/Version.ashx with XML
        // whose root has at least one Version child; a parse failure leaves doc null and an
        // IOException is caught, and both give false.
        boolean valid = false;
        UriBuilder uri = new UriBuilder("http://" + host + "/ws/Version.ashx");

        System.out.println("BadNodeCache: pinging " + uri);
        try
        {
            URL velnemexAPI = new URL(uri.toString());
            HttpURLConnection conn = (HttpURLConnection) velnemexAPI.openConnection();
            conn.connect();

            InputStream in = (InputStream) conn.getContent();
            Builder builder = new Builder();
            Document doc = null;

            // load the XML document from the response
            try
            {
                doc = builder.build(in);
            } catch (ParsingException pe)
            {
            } finally
            {
                try
                {
                    in.close();
                } catch (IOException ioe)
                {
                }
            }

            if (doc != null)
            {
                Element root = doc.getRootElement();
                Elements nodes = root.getChildElements("Version");
                if (nodes.size() > 0)
                {
                    System.out.println("Ping now able to reach SDN host " + host);
                    valid = true;
                }
            }
        } catch (IOException ex)
        {
            System.out.println("Ping unable to reach SDN host " + host);
        }

        return valid;
    }

    private class Node
    {
        private String nodeName;
        private GregorianCalendar expireTime;
        private boolean isPingInProgress;

        public Node(String nodeName, GregorianCalendar expireTime)
        {
            this.nodeName = nodeName;
            this.expireTime = expireTime;
            this.isPingInProgress = false;
        }

        public String getNodeName()
        {
            return nodeName;
        }

        public GregorianCalendar getExpireTime()
        {
            return expireTime;
        }

        public boolean getIsPingInProgress()
        {
            return isPingInProgress;
        }

        public void setExpireTime(GregorianCalendar newExpireTime)
        {
            this.expireTime = newExpireTime;
        }

        public void setIsPingInProgress(boolean newIsPingInProgress)
        {
            isPingInProgress = newIsPingInProgress;
        }
    }

    private class PingNode extends Thread
    {
        private Node node;

        PingNode(Node node)
        {
            this.node = node;
        }

        // pings the node and removes it from the list if it is alive,
        // otherwise resets its expire time
        @Override
        public void run()
        {
            // make sure no other ping is in progress
            synchronized (BadNodeCache.this)
            {
                // Checking and setting the flag in one locked block lets only one of several
                // threads started for the same node do the ping.
                if (node.isPingInProgress == true)
                {
                    return;
                }
                node.setIsPingInProgress(true);
            }

            boolean reachable = isNodeReachable(node.getNodeName());
            synchronized (BadNodeCache.this)
            {
                // A host that answers is dropped; otherwise its expiry restarts from now, so a
                // dead host is retried about once per ping interval, every 5 minutes with the
                // defaults, until it answers.
                if (reachable == true)
                {
                    System.out.println("BadNodeCache: Removing " + node.nodeName);
                    badNodes.remove(node.getNodeName());
                }
                else
                {
                    GregorianCalendar newExpireDate = new GregorianCalendar();
                    newExpireDate.add(GregorianCalendar.MILLISECOND, pingIntervalMsec);
                    node.setExpireTime(newExpireDate);
                }
                node.setIsPingInProgress(false);
            }

            return;
        }
    }
}
