/*
 * Sends a URL-encoded form POST off the UI thread and hands back either the response body or an
 * error marker string. The task runs getWebPageWithFormData in doInBackground, using the url and
 * pairs passed to the constructor, and keeps the result in httpResponse. onPostExecute then passes
 * that string to the listener on the UI thread. setOnResultsListener must be called before the
 * task runs, because onPostExecute calls the listener directly.
 */
package com.zaltevel.statusbarvolume.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpPostData extends AsyncTask<String, Void, String> {
	
	private static final String TAG = "HttpPostData";
	
	public String url;
	public List<NameValuePair> nameValuePairs;
	public String httpResponse = null;
	
	HttpPostResultsListener listener;
	
	public HttpPostData(String _url, List<NameValuePair> _nameValuePairs){
		this.url = _url;
		this.nameValuePairs = _nameValuePairs;
	}

	@Override
	protected String doInBackground(String... params) {
		httpResponse = getWebPageWithFormData(url,nameValuePairs);
        return httpResponse;
	}
	
	/**
	 * Returns the body on status 200 and "E_SERVER" on 400, 401, 403, 404, 408, 500, 503 or 522.
	 * Returns "E_CONN" when execute throws an IOException, and "" on a protocol exception or any
	 * other status. The connection manager is shut down on every return path after execute.
	 */
	public static String getWebPageWithFormData(String pageUrl, List<NameValuePair> formData)
	{
		String result = "";
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read timeouts are both 7000 ms, and a timeout thrown by execute is an
		// IOException, so it yields "E_CONN".
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 7000);

		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(pageUrl);
        try
        {
        	//Add the form data to the post entity
        	if(formData != null)
        	{
        		// When formData is null, the POST is sent with no body.
        		httppost.setEntity(new UrlEncodedFormEntity(formData));
        	}

        }
        catch(Exception ex)
        {
        	
        }
        
        HttpResponse response;
		try {
			response = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
			Log.i(TAG, "ClientProtocolException: " + e.getMessage());
			httpclient.getConnectionManager().shutdown();
			return "";
		} catch (IOException e) {
			Log.i(TAG, "IOException: " + e.getMessage());
			httpclient.getConnectionManager().shutdown();
			return "E_CONN";
		}
        int statusCode = response.getStatusLine().getStatusCode();
        switch(statusCode){
	        case 200:
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					// Read the content stream
					try
					{
						// If reading the body throws, result stays "".
						result = EntityUtils.toString(entity);
					}
					catch(Exception ex)
					{
						
					}
				}
	        	break;
	        	
	        case 404://can't find file, site probably down
	 	       	result = "E_SERVER";
	        	break;
	        	
	        case 500: //500 - server internal error, server problem
	        case 408://request timeout
	        case 522://connection timed out
	        case 503://service unavailable
	        case 401://unauthorized
	        case 403://action specifically denied
	 	       	result = "E_SERVER";
	        	break;
	        case 400://bad request
	 	       	result = "E_SERVER";
	        	break;
	        // Any other status, such as 201 or 302, leaves result as "".
	        default:
        }
        httpclient.getConnectionManager().shutdown();
        return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Error markers arrive here too, so the receiver has to check the string itself.
		listener.onHttpPostSucceeded(result);
	}

	public void setOnResultsListener(HttpPostResultsListener l)
	{
		listener = l;
	}


public interface HttpPostResultsListener {
	public void onHttpPostSucceeded(String post);
    }
}
