package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CHttp
{
	public interface Observer
    { 
		void HttpResults(byte [] data);  
	}
 
	static final int LICENSE_TIME_OUT = 60;
	
	Thread wrthread = null;
	long   wrid = 0;
	Thread tothread = null;
	long   toid = 0;
	
	Observer observer = null;
	
	public CHttp(Observer observer) 
	{
		this.observer = observer;
	}
	
    /**
     * Runs the GET on a worker thread and races it against a timeout thread. Calling again first
     * cancels any earlier request, whose threads then stay silent.
     */
    public void Request(final String url)
    {
    	Stop();
    	
    	// A null URL is reported at once, on the caller's thread, as a null result.
    	if (url == null)
    	{
    		Notify(null);
    		return;
    	}
    	
    	try 
    	{
    		wrthread = new Thread() { public void run() {
    	          	String res = null;
    	        	try { res = HTTPGET(url); } catch (Throwable e) {}
    	        	
    	        	synchronized (SDK.sync)
    	        	{
    	        		// Report only if Stop or a newer Request has not replaced this thread's id;
    	        		// any failure arrives as null data. Clearing the timeout's id keeps it from
    	        		// reporting once the download has ended.
    	        		if (wrid == Thread.currentThread().getId())
    	        		{
    	        			toid = 0;
    	        			tothread = null;
    	        			Notify(res);
    	        		}
    	        	}
    	          } };
    	    wrid = wrthread.getId();
    	    wrthread.start();
    	          
    	    // reports a failure if the request has not finished in time
    	    tothread = new Thread() { public void run() {
    	    	// LICENSE_TIME_OUT is in seconds: 60 gives 60000 ms.
    	    	try { Thread.sleep(LICENSE_TIME_OUT*1000L); } catch (InterruptedException e) { e.printStackTrace(); }
    	    	
    	    	// Only the current request's timeout stops its download and reports.
    	    	synchronized (SDK.sync)
    	    	{
    	    		if (toid == Thread.currentThread().getId())
    	    		{
    	    			wrid = 0;
    	    			wrthread = null;
    	    			Notify(null);
    	    		}
    	    	}
    	    	} };
    	    toid = tothread.getId();
    	    tothread.start();
    	}
    	catch (Throwable e) 
    	{
    		Notify(null);
    	}
    }
    
    String HTTPGET(String url)
    {	    
        String response = null;
		HttpClient httpclient = new DefaultHttpClient();

        try
        {
	    	ByteArrayOutputStream s = new ByteArrayOutputStream();
	    	HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
	    	InputStream inputStream = httpResponse.getEntity().getContent();
	    	int streamLength = (int)httpResponse.getEntity().getContentLength();
	    	
	    	int bytesRead = 0;
	    	byte [] byteStream = new byte[256];
	    	
	    	while ( true )
	    	{
	    		bytesRead = inputStream.read( byteStream );
	    		
	    		if ( -1 == bytesRead )
	    			break;
	    		
	    		s.write( byteStream, 0, bytesRead );
	    	}
	    	
	    	inputStream.close();
	    	// ISO-8859-1 gives one char per byte, so Notify hands on the body's bytes unchanged.
	    	response = new String( s.toByteArray(), Charset.forName("ISO-8859-1") );
        }
        catch (Throwable t)
        {
        	System.out.println(t);
        }
        finally
        {
        	// also releases the stream when a read fails partway
        	httpclient.getConnectionManager().shutdown();
        }

        return response;
    }	
    
    public void Stop()
    {
    	wrid = 0;
    	wrthread = null;
    	toid = 0;
    	tothread = null;
    }
    
    void Notify(String result)
    {
    	synchronized (SDK.sync) 
        {
    		// Clearing both ids first keeps the other thread of this request from reporting a
    		// second time.
    		Stop();
    		
    		byte [] res = null;
    		
    		if (result != null)
    			res = result.getBytes(Charset.forName("ISO-8859-1"));	
    		
    		observer.HttpResults(res);
    	}
    }
}
