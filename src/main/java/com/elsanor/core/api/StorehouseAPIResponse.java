package com.elsanor.core.api;

import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.api.exception.BadRequestAPIException;
import com.elsanor.core.api.exception.DetailedAPIException;
import com.elsanor.core.api.exception.FourOhOneAPIException;
import com.elsanor.core.util.API;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The StorehouseAPIResponse provides a wrapper around the JSON api response, splitting it into data, meta and error.
 */
public class StorehouseAPIResponse
{
    /** The error. */
    private volatile JSONObject error;

    /** The meta. */
    private volatile JSONObject meta;

    /** The data. */
    private volatile JSONObject data;

    /** The api version. */
    private final String apiVersion;
    
    /** The logger. */
    private final static Logger logger = LoggerFactory.getLogger(StorehouseAPIResponse.class);

    /**
     * This will create a new api response.
     * 
     * @param response
     *            - the raw response
     * @param apiVersion
     *            - the API version of the response.
     */
    public StorehouseAPIResponse(API.Response response, String apiVersion)
    {
        this.apiVersion = apiVersion;
        try
        {
            JSONObject resObject = new JSONObject(response.getResponse());
            
            // the data section may hold auth tokens, so only the meta section is logged
            JSONObject resMeta = resObject.optJSONObject("meta");
            logger.info(resMeta == null ? "{}" : resMeta.toString(4));
            
            data = resObject.optJSONObject("data");
            meta = resObject.optJSONObject("meta");
            error = resObject.optJSONObject("error");
            
            // Errors under meta.error are merged into the top-level error object; on a key clash
            // the meta value wins.
            if (meta != null && meta.has("error"))
            {
                if (error == null)
                {
                    error = new JSONObject();
                }
                JSONObject metaError = meta.getJSONObject("error");
                for (String key : metaError.keySet())
                {
                   error.put(key, metaError.get(key));
                }
            }

        }
        catch (JSONException jsone)
        {
            // Fields not set before the parse failure become empty objects. json_code -1 and the
            // parser message then make hasError true.
            if (data == null)
            {
                data = new JSONObject();
            }
            if (meta == null)
            {
                meta = new JSONObject();
            }
            if (error == null)
            {
                error = new JSONObject();
            }
            error.put("json_error",  jsone.getMessage());
            error.put("json_code", -1);
        }

        // The HTTP status fills the error only when the body reported none, so a body error takes
        // precedence and keeps the 401/404 mapping from applying.
        if (response.wasError())
        {
            logger.error(response.getResponseStatus());
            
            if (error == null || error.length() == 0)
            {
                error = new JSONObject();
                error.put("response_code", response.getResponseCode());
                error.put("response_message", response.getResponseMessage());
            }
        }
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public JSONObject getData()
    {
        return data;
    }

    /**
     * Gets the meta.
     *
     * @return the meta
     */
    public JSONObject getMeta()
    {
        return meta;
    }

    /**
     * Gets the primary from meta.
     *
     * @return the primary
     */
    public String getPrimary()
    {
        return meta.optString("primary");
    }

    /**
     * Gets the api version.
     *
     * @return the api version
     */
    public String getApiVersion()
    {
        return apiVersion;
    }
    
    /**
     * This returns the error as a map.
     * 
     * @return the errors
     */
    public final Map<String, Object> getErrors()
    {
        // Returns null, not an empty map, when there is no error.
        Map<String, Object> errors = null;
    
        if (hasError())
        {
            errors = new HashMap<String, Object>();
            for (String key : error.keySet())
            {
                errors.put(key, error.opt(key));
            }
        }
        
        return errors;
    }

    /**
     * Checks for error.
     *
     * @return true, if successful
     */
    public final boolean hasError()
    {
        return error != null && error.length() > 0;
    }

    /**
     * Throw if error exists.
     *
     * @throws APIException the api exception
     */
    public void throwIfNecessary() throws APIException
    {
        if (!hasError())
        {
            return;
        }
        
        // error_code and error_description take precedence over code and message; for
        // {"code":422,"message":"taken"} the text is "422 - taken", and a missing code gives 0.
        int code = error.optInt("error_code", error.optInt("code"));
        String message = error.optString("error_description", error.optString("message"));

        String errorMessage = code + " - " + message;
        // response_code is set only from the HTTP status. 401 becomes FourOhOneAPIException, which
        // AuthenticatedStoreHouseAPI answers with a logout, and 404 becomes
        // BadRequestAPIException. Any other code falls through to DetailedAPIException carrying
        // the full error map.
        if (error.has("response_code"))
        {
            switch (error.optInt("response_code", -1))
            {
                case 401:
                    throw new FourOhOneAPIException();
                case 404:
                    throw new BadRequestAPIException(errorMessage);
                default:
                    break;
            }
        }
        
        throw new DetailedAPIException(errorMessage, getErrors());
    }
}
