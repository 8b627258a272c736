/*
 * Opens an InputStream for a StorehouseVideo. A local representation whose URL starts with file:
 * is read from disk; otherwise the preferred representation's URL is opened over HTTP with no
 * extra headers. Malformed URLs, missing files, request failures and other I/O failures are logged
 * and give a null result.
 */
package com.elsanor.di;

import android.content.Context;

import com.elsanor.core.data.bean.StorehouseMediaRepresentation;
import com.elsanor.core.data.bean.StorehouseVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.loader.AbstractResourceLoader;
import llc.ufwa.exception.RequestException;
import llc.ufwa.util.HttpUtil;
import llc.ufwa.util.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoStreamLoader extends AbstractResourceLoader<StorehouseVideo, InputStream> {
	private static final Logger logger = LoggerFactory.getLogger(VideoStreamLoader.class);
	private final Context context;
	
	/**
	 * Package-private, so only code in com.elsanor.di, such as DefaultMediaServices, can construct
	 * it.
	 */
	VideoStreamLoader(Context context) {
		this.context = context;
	}

    @Override
    public InputStream get(StorehouseVideo request) throws ConversionException {
		new StopWatch().start();
		
		try { // first check to see if it is local
			StorehouseMediaRepresentation localRep = request.getRepresentations().get("local");
			// The local copy is used ahead of the network whenever a local representation exists
			// and its URL starts with file:.
			if (null != localRep && localRep.getUrl().startsWith("file:")){
				URI uri = null;
				try {
					// A local URL that is not a valid URI is rethrown unchecked, the one failure
					// here that does not end in null.
					uri = new URI(localRep.getUrl());
				} catch (URISyntaxException e) {
					throw new RuntimeException("Invalid local file",e);
				}
				return new FileInputStream(new File(uri.getPath()));
			}
		
			URL newUrl;
            String url = request.getPreferredRepresentation().getUrl();
			newUrl = new URL(url);
						
			return HttpUtil.openStream(newUrl, new HashMap<>());
		} catch (MalformedURLException e) {
			logger.error("ERROR:", e);
		} catch (FileNotFoundException e) {
			logger.error("ERROR:", e);
		} catch (RequestException exception) {
			logger.error("ERROR:", exception);
		} catch (IOException e) {
			logger.error("ERROR:", e);
		}
		return null;
	}
}
