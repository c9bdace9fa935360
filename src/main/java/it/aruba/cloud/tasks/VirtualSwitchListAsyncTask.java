package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Server;
import it.aruba.cloud.model.VirtualSwitch;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

/**
 * Carica la lista delle VirtualSwitch e vi associa i server collegati.
 * Se la richiesta fallisce, rieffettua automaticamente il login e richiede
 * nuovamente la lista. Se il login fallisce, imposta il valore
 * di resultCode con il codice del risultato e notifica il risultato null.
 * In questo caso l'activity dovrà obbligare l'utente a richiedere nuovamente
 * il login.
 */

public class VirtualSwitchListAsyncTask extends AsyncTask<Void, Void, ArrayList<VirtualSwitch>>
{
  /**
   * Results arrive on the UI thread through onPostExecute. The listener gets either the loaded
   * list or, when the result is null, the stored result code.
   */
  public interface Callback
  {
    public void onVirtualSwitchesLoaded( ArrayList<VirtualSwitch> virtualSwitches);
    public void onLoadError(int errorCode);
  }
  
  private Callback listener;
  /**
   * Zero until a failure stores either the service's ResultCode or the session's sync login
   * result. notifyListener passes it on whenever the list is null.
   */
  private int resultCode = 0;
    
  public int getResultCode() {
    return this.resultCode;
  }
 
  public VirtualSwitchListAsyncTask()
  {
    super();
    
    listener = null;
  }
  
  /**
   * Builds one VirtualSwitch from an object with Name, ResourceId and ServerIds. A null input, or
   * a missing or mistyped field, logs and returns null, which callers treat as a malformed
   * response. Example: {"Name":"a","ResourceId":7,"ServerIds":[3,5]} gives a switch named a with
   * server ids 3 and 5.
   */
  public static VirtualSwitch parseVirtualSwitch(JSONObject jsonObject) {
    
    if (jsonObject == null)
      return null;
    
    try {
      VirtualSwitch parsedVirtualSwitch = new VirtualSwitch();
        
      parsedVirtualSwitch.setName( jsonObject.getString("Name") );
      parsedVirtualSwitch.setResourceId( jsonObject.getInt("ResourceId") );
      
      JSONArray serverIds = jsonObject.getJSONArray("ServerIds");
      if (serverIds == null)
        throw new JSONException("[ACVirtualSwitchListAsyncTask] Invalid JSON response content");
      
      // Ids keep the response order, and duplicates are kept as they are.
      ArrayList<Integer> ids = new ArrayList<Integer>();
      for (int j = 0, n = serverIds.length(); j < n; j++)
        ids.add( serverIds.getInt(j));
      parsedVirtualSwitch.setServerIds( ids);
      
      return parsedVirtualSwitch; // async task succeded
    }
    catch (Exception e) {
      Logger.error( "[ACVirtualSwitchListAsyncTask] Invalid JSON format: "+ e);
    }
    
    return null;
  }
  
  /**
   * Runs on the background thread. It loads the switches, then the servers, and after a sync login
   * it retries each request once. It returns null on cancellation or on any failure, so
   * notifyListener reports resultCode.
   */
  protected ArrayList<VirtualSwitch> loadVirtualSwitches(Void... params)
  {
    /* 
     * Se il task è stato annullato smetto immediatamente di eseguire
     * l'operazione al fine di non utilizzare inutilmente la rete.
     */
    if( isCancelled())
      return null;
        
    /* 
     * Carico la lista delle VirtualSwitch.
     * Il metodo fetchPurchasedVlans torna null quando la richiesta
     * non è andata a buon fine.
     */
    ArrayList<VirtualSwitch> vswitches = fetchPurchasedVlans();
        
    /*
     * Se la lista non è stata caricata rieffettuo il login e ripeto
     * la richiesta.
     */
    if( vswitches == null) {

      if( isCancelled())
        return null;

      /*
       * Se il processo di login fallisce, mi limito a ritornare il risultato
       * del task con valore null e codice del errore impostato, in modo da
       * avvertire l'activity di richiedere nuovamente i parametri di accesso
       * all'utente.
       */
      if( !ACSession.getInstance().syncLogin()) {
        // Storing the login result lets the activity tell a failed login apart from other errors
        // in onLoadError.
        this.resultCode = ACSession.getInstance().getSyncResult();
        return null;
      }
      
      // Cancellation is checked again because syncLogin blocks on the network.
      if( isCancelled())
        return null;
      
      /*
       * Successivamente tento di rieffettuare la medesima richiesta, ora che
       * ho la sessione valida e se la risposta è null notifico il risultato
       * null.
       */
      vswitches = fetchPurchasedVlans();
      // There is only one retry, so a second failure ends the task with null.
      if( vswitches == null)
        return null;
    }
    
    /* 
     * Se il task è stato annullato smetto immediatamente di eseguire
     * l'operazione al fine di non utilizzare inutilmente la rete.
     */
    if( isCancelled())
      return null;
    
    ServerListAsyncTask serverListTask = new ServerListAsyncTask();
    
    ArrayList<Server> servers = serverListTask.fetchServers();
        
    // The servers are needed to fill each switch, so without them the switch list is not returned
    // at all.
    if( servers == null ) {

      /*
       * Se il codice del risultato della richiesta dei server non è 2 restituisco null,
       * diversamente rieffettuo il login e ripeto la richiesta dei server.
       */
      this.resultCode = serverListTask.getResultCode();
      if( getResultCode() != AppConstants.getSessionExpiredCode())
        return null;
      
      /*
       * Se il processo di login fallisce, mi limito a ritornare il risultato
       * del task con valore null e codice del errore impostato, in modo da
       * avvertire l'activity di richiedere nuovamente i parametri di accesso
       * all'utente.
       */
      if( !ACSession.getInstance().syncLogin()) {
        // Same handling as the first login failure: null result plus the session's result code.
        this.resultCode = ACSession.getInstance().getSyncResult();
        return null;
      }
      
      if( isCancelled())
        return null;
      
      servers = serverListTask.fetchServers();
      if(servers == null) {
        this.resultCode = serverListTask.getResultCode();
        return null;
      }
    }

    // Joins each switch's ids to the loaded servers, at a cost of switches × ids × servers. An id
    // with no matching server adds nothing, and a repeated id adds the same server twice.
    for (VirtualSwitch vswitch : vswitches) {
      
      ArrayList<Integer> serverIds = vswitch.getServerIds();
      
      for (Integer serverId : serverIds) {
        for (Server server : servers) {
          if(serverId.intValue() == server.getId())
            vswitch.getCloudServers().add(server);
        }
      }
    }
    
    return vswitches;
  } 
  
  public void setListener( Callback listener)
  {
    this.listener = listener;
  }

  /**
   * Does nothing once the listener is cleared, for example after cancelTask.
   */
  protected void notifyListener( ArrayList<VirtualSwitch> virtualSwitches)  
  {
    if( listener == null)
      return;
    
    /*
     * Se il risultato dell'operazione è null allora devo notificare
     * il codice del errore ottenuto. L'activity dovrà notificare all'utente
     * il messaggio di errore avvertendolo che deve ripetere l'accesso.
     */
    if( virtualSwitches == null) {
      this.listener.onLoadError( this.resultCode);
      return;
    }
    
    /* notifica il risultato */
    this.listener.onVirtualSwitchesLoaded( virtualSwitches);
  }
  
  /**
   * Annulla l'esecuzione del task corrente. 
   */
  public boolean cancelTask()
  {
    // The listener is cleared first, so no later notifyListener call can reach a closed screen.
    // cancel(true) also interrupts the worker thread.
    this.listener = null;
    return super.cancel(true);
  }
  
  /**
   * Richiede al service provider la lista delle VirtualSwitch.
   * 
   */
  public ArrayList<VirtualSwitch> fetchPurchasedVlans()
  {
    URL url = null;
    
    // A code from an earlier request (such as the 2 before a retry) does not carry over.
    this.resultCode = 0;
    
    /* 
     * Cattura eventuali exception come MalformedURLException e 
     * UnsupportedEncodingException 
     */
    try {
        // Host, username and token are UTF-8 URL-encoded so reserved characters cannot break the
        // path segments. The service path is inserted as it is.
        String urlString = "https://" + URLEncoder.encode( ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() + "/jsonp/GetPurchasedVlans/call/" + URLEncoder.encode( ACSession.getInstance().getUsername(), "UTF-8") + "/" + URLEncoder.encode( ACSession.getInstance().getAuthToken(), "UTF-8");
        
        url = new URL(urlString);
    }
    catch (Exception e) {
        // A failure while building the URL returns null with resultCode 0.
        return null;
    }
    
    /* Alloca l'array di potenziali VirtualSwitch da caricare dal web service */
    ArrayList<VirtualSwitch> parsedVirtualSwitches = new ArrayList<VirtualSwitch>();
        
    /* 
     * Se, durante l'esecuzione dell'HTTP get il task è stato annullato
     * smetto immediatamente di eseguire l'operazione al fine di non utilizzare
     * inutilmente le risorse hardware del sistema.
     */
    if( isCancelled())
      return null;
    
    /* scarica la lista di VirtualSwitch dal server */
    String jsonResponse = ACUtils.extractText( NetUtils.downloadJson(url));
            
    /* 
     * Se il task è stato annullato smetto immediatamente di eseguire
     * l'operazione al fine di non utilizzare inutilmente le risorse
     * hardware del sistema.
     */
    if( isCancelled())
      return null;
    
    // The cast fails if the top-level value is not an object, for example an array. That failure
    // is caught below and handled like any invalid response.
    JSONObject resultObj;
    try {
        /* effettua il parsing della risposta JSon */
        resultObj = (JSONObject) new JSONTokener( jsonResponse).nextValue();
    }
    catch (Exception e) {
        Logger.error( "[ACVirtualSwitchListAsyncTask] Invalid Json response: "+ e);
        return null;
    }
        
    /* estrae il risultato della richiesta */
    if( resultObj == null)
        return null; // failed 
    
    // Any missing or mistyped field in this block returns null. resultCode is set only when
    // Success is false.
    try {
        /* 
         * Se il field 'Success' è false, allora il campo 'ResultCode'
         * mi dice perchè la richiesta è fallita.
         */
        if( resultObj.getBoolean("Success") != true) {
            // The service's own code is kept so the caller can decide whether to log in again.
            this.resultCode = resultObj.getInt("ResultCode");
            Logger.error( "[ACVirtualSwitchListAsyncTask] The 'Success' field is not true. Error code:", this.resultCode);
            return null; // request failed
        }
        
        JSONArray array = resultObj.getJSONArray("Value");
        if( array == null) {
          Logger.error( "[ACVirtualSwitchListAsyncTask] There's no 'Value' field");
            return null; // result is not valid
        }
        
        Logger.debug( "[ACVirtualSwitchListAsyncTask] Has received " + array.length() + " items");
        
        // One malformed element discards the whole list instead of returning part of it.
        for( int i = 0, n = array.length(); i < n; i++) {
            
            /* 
             * Se, durante il caricamento di una ulteriore VirtualSwitch il task è
             * stato annullato smetto immediatamente di eseguire l'operazione al fine
             * di non utilizzare inutilmente le risorse hardware del sistema.
             */
            if( isCancelled())
              return null;
            
            JSONObject jsonObject = array.getJSONObject(i);
            if( jsonObject == null)
                return null; // failed
            
            VirtualSwitch parsedVirtualSwitch = parseVirtualSwitch( jsonObject);
            
            if( parsedVirtualSwitch == null) 
              throw new JSONException("[ACVirtualSwitchListAsyncTask] Invalid JSON response content");
            
            parsedVirtualSwitches.add( parsedVirtualSwitch);
        }
    }
    catch (Exception e) {
        Logger.error( "[ACVirtualSwitchListAsyncTask] Invalid JSON format: "+ e);
        return null; // async task failed
    }
    
    /* 
     * Se il task è stato annullato smetto immediatamente di eseguire
     * l'operazione al fine di non utilizzare inutilmente le risorse
     * hardware del sistema.
     */
    if( isCancelled())
      return null;
    
    // An empty Value array yields an empty list, and that counts as success, not failure.
    return parsedVirtualSwitches; // async task succeded
  }
  
  @Override
  protected ArrayList<VirtualSwitch> doInBackground(Void... params)  
  {
      return loadVirtualSwitches( params);
  }
  
  /**
   * Runs on the UI thread, so the listener may touch views.
   */
  @Override
  protected void onPostExecute( ArrayList<VirtualSwitch> parsedVirtualSwitches)
  {
      /* notifica l'activity del risultato della richiesta */
      notifyListener( parsedVirtualSwitches);
  }
}
