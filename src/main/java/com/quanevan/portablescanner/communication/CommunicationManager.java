/*
 * Gives the app one shared entry point to the pig server. Each public method turns its arguments
 * into a colon-separated or JSON text, sends it with a command byte through one Communicator, and
 * turns the text reply into model objects, a list or a boolean. Groups, pens and feeding plans are
 * cached after the first fetch that fully parses, and the last transponder search is kept;
 * setIpAddress or clearCache drops these so the next call asks the server again. Each request
 * waits until a reply arrives or the request gives up, and failures come back as null, false or an
 * empty list.
 */
package com.quanevan.portablescanner.communication;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationManager
{
    /**
     * Owns the one Communicator, created in the private constructor; every request in this class
     * goes through it.
     */
    private Communicator comm;
    /**
     * A null cache field means not yet loaded or dropped; a non-null one is returned without any
     * request.
     */
    private List<FeedingPlan> mCachedStrategies;
    private List<Group> mCachedGroups;
    private List<Pen> mCachedPens;

    /**
     * Parameters and result of the last findTransponders call. A null searchNumbers never equals a
     * caller's number, so it forces a new request.
     */
    private int searchGroup = 0;
    private int searchStrategy = 0;
    private int searchPen = 0;
    private String searchNumbers = null;
    private List<String> searchResults = new ArrayList<>();

    /**
     * Creates the single instance lazily on first use; every later call returns the same object,
     * so all callers share its caches, search state and Communicator.
     */
    public static CommunicationManager getInstance()
    {
        if (sManager == null)
        {
            sManager = new CommunicationManager();
        }

        return sManager;
    }

    /**
     * Cached lists and the last search came from the previous address, so they are dropped with
     * it.
     */
    public void setIpAddress(String ipAddress)
    {
        comm.setIpAddress(ipAddress);
        clearCache();
        searchNumbers = null;
    }

    public void clearCache()
    {
        mCachedStrategies = null;
        mCachedGroups = null;
        mCachedPens = null;
    }

    /**
     * Asks by pig number and accepts the reply only if the parsed pig carries that same number; an
     * empty reply, a parse failure or a different pig gives null.
     */
    public PigInformation getPigByNumber(int number)
    {
        String response = comm.doRequest(Communicator.CMD_GET_NUMBER, Integer.toString(number));
        PigInformation result = pigFromJson(response);

        if (result != null && result.getNumber() == number)
        {
            // Check if we got a response to our real request
            return result;
        }

        // If we got here, we didn't get a valid response
        return null;
    }

    /**
     * Works like getPigByNumber, but the parsed pig must echo the requested transponder string
     * exactly.
     */
    public PigInformation getPigByTransponder(String transponder)
    {
        String response = comm.doRequest(Communicator.CMD_GET_TRANSPONDER, transponder);
        PigInformation result = pigFromJson(response);

        if (result != null && result.getTransponder().equals(transponder))
        {
            // Check if we got a response to our real request
            return result;
        }

        // If we got here, we didn't get a valid response
        return null;
    }

    /**
     * Repeating the previous parameters returns the stored list without a request. The caller gets
     * that list itself, so changes to it show up in later calls. Example: number "12", group 0,
     * strategy 0, pen 0 sends "12:0:0:0", and a reply "A1:B2" yields ["A1", "B2"].
     */
    public List<String> findTransponders(String number, int group, int strategy, int pen)
    {
        if (!number.equals(searchNumbers)
                || group != searchGroup
                || strategy != searchStrategy
                || pen != searchPen)
        {
            // Parameters are stored before the request. A null reply gives an empty list and
            // forgets the parameters, so an identical follow-up call asks again. An empty reply
            // means no pig matches.
            searchNumbers = number;
            searchGroup = group;
            searchStrategy = strategy;
            searchPen = pen;
            final String response = comm.doRequest(Communicator.CMD_FIND_TRANSPONDER, number + ':' + group + ':' + strategy + ':' + pen);

            if (response != null)
            {
                searchResults = response.equals("") ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(response.split(":")));
            }
            else
            {
                searchResults = new ArrayList<>();
                searchNumbers = null;
            }
        }

        return searchResults;
    }

    /**
     * Zero ids or an empty box number return false without contacting the server. Example: pig 12,
     * pen 3, box "A4", feeding plan 5 sends "12:3:A4:5". Only a reply of "true" (any case) gives
     * true; a null reply gives false.
     */
    public boolean updatePigBox(int pigId, int penId, String boxNumber, int feedingPlanId)
    {
        if (penId == 0 || pigId == 0 || boxNumber.isEmpty())
        {
            return false;
        }

        final String request = Integer.toString(pigId) + ':' + Integer.toString(penId) + ':' + boxNumber + ':' + Integer.toString(feedingPlanId);
        final String response = comm.doRequest(Communicator.CMD_UPDATE_PIGBOX, request);
        return Boolean.parseBoolean(response);
    }

    /**
     * Example: pig 12 and transponder "ABC" send "12:ABC". A zero id or an empty transponder
     * returns false with no request, and only a reply of "true" gives true.
     */
    public boolean updateTransponder(int pigId, String transponder)
    {
        if (pigId == 0 || transponder.equals(""))
        {
            return false;
        }

        final String request = Integer.toString(pigId) + ':' + transponder;
        final String response = comm.doRequest(Communicator.CMD_UPDATE_TRANSPONDER, request);
        return Boolean.parseBoolean(response);
    }

    /**
     * The pig is sent whole as Gson JSON whose keys come from the SerializedName annotations in
     * PigInformation; a reply of "true", in any case, is the only success.
     */
    public boolean updatePig(PigInformation pig)
    {
        if (pig == null)
        {
            return false;
        }

        String request = jsonFromPig(pig);
        String response = comm.doRequest(Communicator.CMD_UPDATE_PIG, request);

        return Boolean.parseBoolean(response);
    }

    /**
     * Works like updatePig but with the add command, and a pig whose transponder is empty is
     * refused before any request.
     */
    public boolean addPig(PigInformation pig)
    {
        if (pig == null || pig.getTransponder().equals(""))
        {
            return false;
        }

        String request = jsonFromPig(pig);
        String response = comm.doRequest(Communicator.CMD_ADD_PIG, request);

        return Boolean.parseBoolean(response);
    }

    /**
     * The list is cached only when the request and parsing succeed; otherwise the empty or partial
     * list is returned and the next call asks again. Callers get the cached list itself.
     */
    public List<FeedingPlan> getStrategies()
    {
        if (mCachedStrategies != null)
        {
            return mCachedStrategies;
        }

        String response = comm.doRequest(Communicator.CMD_GET_STRATEGIES, null);
        // The cache is assigned once the whole reply is parsed.
        List<FeedingPlan> strategies = new ArrayList<>();

        if (response != null)
        {
            try
            {
                final JSONArray jsonArray = new JSONArray(response);

                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    JSONObject feedingPlanObject = jsonArray.getJSONObject(i);
                    strategies.add(new FeedingPlan(feedingPlanObject.getInt("Id"), feedingPlanObject.getString("Name")));
                }
                mCachedStrategies = strategies;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return strategies;
    }

    /**
     * Works like getStrategies: the list is cached only after the whole reply parses, and callers
     * receive the cached list itself.
     */
    public List<Group> getGroups()
    {
        if (mCachedGroups != null)
        {
            return mCachedGroups;
        }

        String response = comm.doRequest(Communicator.CMD_GET_GROUPS, null);
        List<Group> groups = new ArrayList<>();

        if (response != null)
        {
            try
            {
                final JSONArray jsonArray = new JSONArray(response);

                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    JSONObject groupObject = jsonArray.getJSONObject(i);
                    groups.add(new Group(groupObject.getInt("Id"), groupObject.getString("Name")));
                }
                mCachedGroups = groups;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return groups;
    }

    /**
     * With removeEmpty false the source list is returned itself, not a copy; with true a new list
     * holds only pens whose box count is above zero. Example: pens with 0, 4 and 2 boxes give the
     * last two.
     */
    private List<Pen> getFilteredPens(List<Pen> source, boolean removeEmpty)
    {
        List<Pen> result;

        if (removeEmpty)
        {
            result = new ArrayList<>();

            for (Pen p : source)
            {
                if (p.getNumBoxes() > 0)
                {
                    result.add(p);
                }
            }
        }
        else
        {
            result = source;
        }

        return result;
    }

    /**
     * The full list is cached, as getStrategies does, and filtered on each call, so both variants
     * share one request.
     */
    public List<Pen> getPens(boolean removeEmpty)
    {
        if (mCachedPens != null)
        {
            return getFilteredPens(mCachedPens, removeEmpty);
        }

        String response = comm.doRequest(Communicator.CMD_GET_PENS, null);
        List<Pen> pens = new ArrayList<>();

        if (response != null)
        {
            try
            {
                final JSONArray jsonArray = new JSONArray(response);

                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    JSONObject penObject = jsonArray.getJSONObject(i);
                    pens.add(new Pen(penObject.getInt("Id"), penObject.getString("Name"), penObject.getInt("NumBoxes")));
                }
                mCachedPens = pens;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // On failure pens is empty or partly filled; it is filtered the same way but not cached.
        return getFilteredPens(pens, removeEmpty);
    }

    /**
     * Returns null for null, empty or literal "null" input, a missing or zero Id, malformed JSON,
     * an unparsable date or a null FeedingPlan or Pen, which are not supported.
     */
    private PigInformation pigFromJson(String jsonString)
    {
        if (jsonString == null || jsonString.equals("") || jsonString.equals("null"))
        {
            return null;
        }

        try
        {
            // Missing keys, wrong value types or a nested object without its fields raise
            // JSONException, which ends parsing with null.
            final JSONObject json = new JSONObject(jsonString);
            // Locale.US fixes how the year-month-day digits are read, whatever the device locale.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            PigInformation result = new PigInformation();

            if (!json.has("Id") || json.getInt("Id") == 0)
            {
                return null;
            }

            result.setId(json.getInt("Id"));
            result.setBoxNumber(json.getString("BoxNumber"));
            result.setNumber(json.getInt("Number"));
            result.setTransponder(json.getString("Transponder"));

            // A missing or null Group still yields a Group object built from nulls, so a parsed
            // pig always has a group.
            if (json.isNull("Group"))
            {
                result.setGroup(new Group(null, null));
            }
            else
            {
                result.setGroup(new Group(json.getJSONObject("Group").getInt("Id"), json.getJSONObject("Group").getString("Name")));
            }

            if (json.isNull("FeedingPlan"))
            {
                throw new UnsupportedOperationException("Pigs without a feeding plan are not supported currently");
            }
            else
            {
                result.setFeedingPlan(new FeedingPlan(json.getJSONObject("FeedingPlan").getInt("Id"),
                        json.getJSONObject("FeedingPlan").getString("Name")));
            }

            if (json.isNull("Pen"))
            {
                throw new UnsupportedOperationException("Pigs without a pen are not supported currently");
            }
            else
            {
                result.setPen(new Pen(json.getJSONObject("Pen").getInt("Id"), json.getJSONObject("Pen").getString("Name"), json.getJSONObject("Pen").getInt("NumBoxes")));
            }

            result.setFeedRemaining(json.getDouble("FeedRemaining"));
            result.setFeedRemainingAllocated(json.getDouble("FeedRemainingAllocated"));
            result.setFeedRemainingYesterday(json.getDouble("FeedRemainingYesterday"));
            result.setFeedRemainingYesterdayAllocated(json.getDouble("FeedRemainingYesterdayAllocated"));

            // An empty string or the text "null" leaves the date unset; any other text must match
            // yyyy-MM-dd, or a ParseException makes the whole pig null.
            if (json.getString("InseminationDate").equals("") || json.getString("InseminationDate").equals("null"))
            {
            }
            else
            {
                result.setInseminationDate(dateFormat.parse(json.getString("InseminationDate")));
            }

            if (json.getString("FarrowingDate").equals("") || json.getString("FarrowingDate").equals("null"))
            {
            }
            else
            {
                result.setFarrowingDate(dateFormat.parse(json.getString("FarrowingDate")));
            }

            if (json.getString("WeaningDate").equals("") || json.getString("WeaningDate").equals("null"))
            {
            }
            else
            {
                result.setWeaningDate(dateFormat.parse(json.getString("WeaningDate")));
            }

            result.setDaysPregnant(json.getInt("DaysPregnant"));
            result.setUnit(json.getString("Unit"));

            return result;
        }
        catch (JSONException | ParseException | UnsupportedOperationException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gson writes the pig's fields under their SerializedName keys, the same keys pigFromJson
     * reads.
     */
    private String jsonFromPig(PigInformation pig)
    {
        if (pig == null)
        {
            return null;
        }

        final Gson gson = new Gson();
        return gson.toJson(pig);
    }

    /**
     * Holds the one instance handed out by getInstance.
     */
    private static CommunicationManager sManager;

    /**
     * Private so instances only come from getInstance.
     */
    private CommunicationManager()
    {
        this.comm = new Communicator();
    }
}
