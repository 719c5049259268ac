package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int RK_DISPATCH=113,RK_LOAD=114,RK_LOAD_ID=115,
        RK_LOAD_CHECK_NEXT=125,RK_LOAD_CHECK=124;
    private static final int ACCENT=-15582410,MUTED=-12362923,DANGER=-8114908;

    private SharedPreferences prefs;
    private JSONObject state;
    private boolean busy,loadingPoll,foreground;
    private LoadSync.Pair dispatchPair;
    private String dispatchRetryId="",dispatchRetryCode="";
    private LinearLayout loadingBox;
    private String loadTour="";
    private int checkedQty=1;
    private String checkedQrTour="",checkedQrPlate="",checkedQrScope="";
    private String tab="Bestand";
    private final Handler liveHandler=new Handler(Looper.getMainLooper());

    private void sendDispatch(String code,String id){
        if(dispatchPair==null){alert("Nicht gekoppelt","Bitte unter Server erneut den Dispo-QR-Code scannen.");return;}
        if(code==null||code.trim().isEmpty()||code.length()>256||code.startsWith("FZLOAD1:")||code.startsWith("FZDISPO1:")){
            alert("Barcode prüfen","Bitte den Geräte- oder Artikelcode scannen.");return;}
        // Only one unconfirmed dispatch scan may be open, and a resend must reuse its id. An empty
        // dispatchRetryId means none is pending.
        if(!dispatchRetryId.isEmpty()&&!dispatchRetryId.equals(id)){alert("Voriger Scan offen","Bitte zuerst den letzten Dispo-Scan erneut senden oder neu koppeln.");return;}
        LoadSync.Pair pair=dispatchPair;
        dispatchRetryCode=code;dispatchRetryId=id;
        // The result is prefixed "+" with the plate on success, "?" for an error that may be
        // retried, and "!" for a final rejection.
        runNetwork(()->{try{return"+"+pair.send(id,code).getString("plate");}catch(AutoSync.HttpError e){return(e.retries()?"?":"!")+e.getMessage();}},result->{
            // A final rejection clears the pending scan so a new code can be sent.
            if(result.startsWith("!")){dispatchRetryId="";dispatchRetryCode="";render();alert("Nicht übernommen",result.substring(1));return;}
            // A retryable or unexpected result keeps dispatchRetryId, so only the same scan can be
            // sent next.
            if(!result.startsWith("+")){alert("Scan nicht bestätigt",result.startsWith("?")?result.substring(1):result);return;}
            // If the pairing changed while the request ran, the confirmation belongs to the old
            // pairing and is ignored.
            if(dispatchPair!=pair)return;
            dispatchRetryId="";dispatchRetryCode="";render();new AlertDialog.Builder(this).setTitle("Am PC angekommen").
                setMessage(result.substring(1)+" · "+code).setPositiveButton("Nächsten Code scannen",(d,w)->scan(RK_DISPATCH)).
                setNegativeButton("Fertig",null).show();
        });
        render();
    }

    /**
     * The cache counts only for the selected tour on the current server URL. Anything else,
     * including unreadable JSON, yields null.
     */
    private JSONObject cachedLoading(){try{JSONObject cache=new JSONObject(prefs.getString("loading_cache","{}"));
        return loadTour.equals(cache.optString("id"))&&prefs.getString("url","").equals(cache.optString("local_scope"))?cache:null;}
        catch(Exception e){return null;}}

    private void loadingPage(){loadingBox=card();paintLoading();}
    private void paintLoading(){
        // loadingBox is null until the loading page has been built.
        if(loadingBox==null)return;loadingBox.removeAllViews();
        label(loadingBox,"Fahrzeug beladen",22,ACCENT,true);
        if(!configured()){label(loadingBox,"Bitte zuerst das Fahrzeug unter Server verbinden.",14,MUTED,false);return;}
        String error=prefs.getString("loading_error",""),notice=prefs.getString("loading_notice","");
        // Queued scans take precedence over the pending-refresh notice.
        if(LoadSync.has(prefs))label(loadingBox,LoadSync.queued(prefs)+" Scan(s) zur Übertragung gespeichert.",15,ACCENT,true);
        else if(prefs.getBoolean("loading_pull_needed",false))label(loadingBox,"Bestand wird aktualisiert.",15,ACCENT,true);
        if(!error.isEmpty()){
            label(loadingBox,error,15,DANGER,true);
            action(loadingBox,"Erneut übertragen",false,()->{LoadSync.retry(prefs);kickSync();});
            action(loadingBox,"Abgelehnten Scan entfernen",false,()->confirm("Abgelehnten Scan entfernen?","Nur dieser Scan wird entfernt. Der Bestand bleibt unverändert.",()->{
                try{LoadSync.discardRejected(prefs);kickSync();}catch(Exception e){alert("Nicht entfernt",e.getMessage());}}));
        }else if(!notice.isEmpty())label(loadingBox,notice,14,ACCENT,true);

        JSONObject cache=cachedLoading();
        if(cache==null){action(loadingBox,"Prüfladeliste per QR öffnen",true,()->scan(RK_LOAD_CHECK));
            label(loadingBox,"Vorgemerkte Touren",18,ACCENT,true);JSONArray tours=savedLoadTours();boolean open=false;
            for(int i=0;i<tours.length();i++){JSONObject tour=tours.optJSONObject(i);if(tour.optInt("loaded")>=tour.optInt("total"))continue;open=true;
                String id=tour.optString("id");action(loadingBox,tour.optString("title")+" · "+tour.optInt("loaded")+"/"+tour.optInt("total")+" geladen",false,()
                    ->{loadTour=id;paintLoading();refreshLoading();});}
            if(!open)label(loadingBox,"Keine offenen Vormerkungen im letzten Serverstand.",14,MUTED,false);
            action(loadingBox,"Alle Touren anzeigen",false,this::chooseLoadTour);
            label(loadingBox,"Tour einmal mit Internet öffnen. Danach sind Scans auch ohne Empfang möglich.",14,MUTED,false);return;}

        action(loadingBox,"Tour wechseln",false,this::chooseLoadTour);label(loadingBox,cache.optString("title"),18,ACCENT,true);
        label(loadingBox,"Die Liste zeigt den zuletzt bestätigten Serverstand.",14,MUTED,false);
        if(cache.optBoolean("checked"))checkedLoadingControls(cache);
        else{action(loadingBox,"Gerät oder Artikel scannen",true,()->scan(RK_LOAD));
            action(loadingBox,"QR-Code von Packliste scannen",false,()->scan(RK_LOAD_ID));
            action(loadingBox,"Barcode eingeben",false,()->{EditText field=input("Inventar- oder Artikelcode",256,
                InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);form("Ladecode eingeben",field,"Weiter",()->checkLoad(field.getText().toString(),false));});
            action(loadingBox,"Prüfladeliste per QR öffnen",false,()->scan(RK_LOAD_CHECK));}
        JSONArray rows=cache.optJSONArray("rows");if(rows==null)return;
        for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);int loaded=row.optInt("loaded"),quantity=row.optInt("qty");
            String status=loaded>=quantity?"Geladen":loaded==0?"Vorgemerkt":"Teilweise geladen";
            label(loadingBox,status+" · "+loaded+"/"+quantity+" · "+row.optString("name")+" · "+row.optString("code"),14,loaded>=quantity?ACCENT:MUTED,false);}
    }

    /**
     * Strips spaces and dashes and uppercases with Locale.ROOT so the result does not depend on
     * the device language, e.g. "ab-cd 123" becomes "ABCD123".
     */
    private static String plateKey(String plate){return plate.trim().replace(" ","").replace("-","").toUpperCase(Locale.ROOT);}
    // Payload: "FZPACK2:" + 32 hex chars of the tour id + ":" + base64url-encoded plate key.
    private void openCheckedQr(String payload){
        if(payload==null||!payload.matches("FZPACK2:[a-f0-9]{32}:[a-zA-Z0-9_-]{1,100}")){
            alert("QR-Code passt nicht","Bitte den QR-Code oben auf der Prüfladeliste verwenden.");return;}
        // The regex fixes the layout as 8 chars "FZPACK2:", 32 hex chars, ":" and then the plate,
        // so the plate starts at index 41 and the tour id spans 8 to 40. An invalid base64 plate
        // is dropped without a message.
        String plate;try{plate=new String(java.util.Base64.getUrlDecoder().decode(payload.substring(41)),StandardCharsets.UTF_8);}
        catch(IllegalArgumentException invalid){return;}
        // An empty local plate never matches, so a vehicle without a known plate cannot unlock a
        // checked list.
        String expected=plateKey(JobBook.plate(state));if(expected.isEmpty()||!expected.equals(plate)){
            alert("Falsches Kennzeichen","Diese Prüfladeliste gehört nicht zum verbundenen Fahrzeug.");return;}
        checkedQrTour=payload.substring(8,40);checkedQrPlate=plate;checkedQrScope=prefs.getString("url","");
        loadTour=checkedQrTour;paintLoading();refreshLoading();
    }
    private boolean checkedPlateMatches(JSONObject cache){String current=plateKey(JobBook.plate(state));
        // Every condition must hold. Changing the server URL, the tour or the vehicle plate
        // relocks the list until its QR code is scanned again.
        return cache!=null&&cache.optBoolean("checked")&&!current.isEmpty()&&current.equals(checkedQrPlate)&&
            current.equals(plateKey(cache.optString("plate","")))&&loadTour.equals(checkedQrTour)&&
            checkedQrScope.equals(prefs.getString("url",""));}
    private JSONObject checkedBatch(){try{JSONObject batch=new JSONObject(prefs.getString("checked-loading-batch","{}"));
        return batch.optString("scope").equals(prefs.getString("url",""))&&batch.optString("tour").equals(loadTour)?batch:null;}
        catch(JSONException e){return null;}}
    private void checkedLoadingControls(JSONObject cache){JSONObject batch=checkedBatch();int remaining=0;JSONArray rows=cache.optJSONArray("rows");
        // Each row adds at most its open quantity. Clamping at zero stops an over-loaded row from
        // hiding open ones elsewhere.
        if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null)remaining+=Math.max(0,row.optInt("qty")-row.optInt("loaded"));}
        if(remaining==0&&batch==null){label(loadingBox,"Prüfladeliste vollständig bestätigt.",15,ACCENT,true);return;}
        label(loadingBox,"Kennzeichen: "+cache.optString("plate"),15,ACCENT,true);
        if(!checkedPlateMatches(cache)){action(loadingBox,"Prüfladeliste per QR freischalten",true,()->scan(RK_LOAD_CHECK));return;}
        label(loadingBox,"Die Scans werden erst beim Abschluss geprüft und gebucht.",15,ACCENT,true);
        if(batch!=null){label(loadingBox,batch.optJSONArray("scans").length()+" Scans erfasst.",14,MUTED,false);
            // After submission no more scans may be added. Only the same batch may be sent again.
            if(batch.optBoolean("submitted")){action(loadingBox,"Serverbestätigung erneut abrufen",true,this::submitCheckedBatch);return;}}
        action(loadingBox,"Material scannen · 1 Stück",true,()->{checkedQty=1;scan(RK_LOAD_CHECK_NEXT);});
        action(loadingBox,"Mehrere Stück eines Artikels scannen",false,()->{EditText quantity=input("Stückzahl",5,InputType.TYPE_CLASS_NUMBER);quantity.setText("1");
            // Counted quantities are limited to 1 through 10000. Returning false keeps the form
            // open with the error shown.
            saveForm("Gezählte Menge",quantity,"Zum Scanner",()->{try{int value=Integer.parseInt(value(quantity));if(value<1||value>10000)throw new NumberFormatException();
                checkedQty=value;scan(RK_LOAD_CHECK_NEXT);return true;}catch(NumberFormatException invalid){quantity.setError("Bitte 1 bis 10.000 eingeben.");return false;}});});
        if(batch!=null){action(loadingBox,"Prüfrunde abschließen",true,this::submitCheckedBatch);
            action(loadingBox,"Prüfrunde verwerfen",false,()->confirm("Prüfrunde verwerfen?","Bisher wurde nichts gebucht.",()->{
                // Only the local batch is removed, since nothing has been posted for it.
                prefs.edit().remove("checked-loading-batch").apply();paintLoading();}));}
    }
    private void appendCheckedScan(String code,int quantity){JSONObject cache=cachedLoading();if(!checkedPlateMatches(cache)||code==null)return;
        try{JSONObject batch=checkedBatch();if(batch==null){JSONObject raw=new JSONObject(prefs.getString("checked-loading-batch","{}"));
            // There is one batch per server URL, so a batch for another tour on this server blocks
            // a new one. A batch stored for another URL is replaced.
            if(raw.optString("scope").equals(prefs.getString("url",""))){alert("Andere Prüfrunde offen",
                "Bitte erst die bisherige Tour abschließen oder deren Prüfrunde verwerfen.");return;}batch=new JSONObject().put("scope",
                prefs.getString("url","")).put("tour",loadTour).put("id",LoadSync.id()).put("scans",new JSONArray());}
            // The cap is 1200 scans per batch.
            if(batch.optBoolean("submitted"))return;JSONArray scans=batch.getJSONArray("scans");if(scans.length()>=1200){
                alert("Bitte abschließen","Weitere Scans sind in dieser Prüfrunde nicht möglich.");return;}
            // commit is synchronous so a failed write is reported before "Scan erfasst" is shown.
            scans.put(new JSONObject().put("code",code).put("qty",quantity));if(!prefs.edit().putString("checked-loading-batch",
                batch.toString()).commit())throw new IOException("Speichern fehlgeschlagen.");paintLoading();
            Toast.makeText(this,"Scan erfasst",Toast.LENGTH_SHORT).show();}catch(Exception e){alert("Scan nicht gespeichert",e.getMessage());}}
    private void submitCheckedBatch(){JSONObject batch=checkedBatch(),cache=cachedLoading();if(batch==null||!checkedPlateMatches(cache))return;
        String plate=checkedQrPlate;AutoSync.Credentials scope=new AutoSync.Credentials(prefs);runNetwork(()->{
            // The TRANSFER lock serializes this with other transfers. The batch is refused while
            // credentials changed or other inventory or loading bookings are still pending.
            synchronized(AutoSync.TRANSFER){if(!scope.matches(prefs)||LoadSync.unresolved(prefs)||prefs.getBoolean("dirty",false)||
                prefs.getBoolean("fleet_initial",false))return"Bitte zuerst ausstehende Bestands- und Ladebuchungen synchronisieren.";
                // The batch is marked submitted and saved before the POST. If the request fails,
                // it stays locked and the resend carries the same id.
                batch.put("submitted",true);if(!prefs.edit().putString("checked-loading-batch",batch.toString()).commit())throw new IOException();
                JSONObject body=new JSONObject().put("tour",batch.getString("tour")).put("id",batch.getString("id")).
                    put("scans",batch.getJSONArray("scans")).put("plate",plate);try{JSONObject response=scope.request("POST","/api/loading/confirm-checked",body,null);
                    prefs.edit().remove("checked-loading-batch").putString("loading_scope",scope.url).putBoolean("loading_pull_needed",true)
                        .putBoolean("sync_pull_ready",true).commit();return response.getInt("confirmed")+" Stück bestätigt.";}
                catch(AutoSync.HttpError e){if(e.status==400||e.status==409){prefs.edit().remove("checked-loading-batch").commit();
                    return"Prüfrunde nicht bestanden. Bitte Material erneut scannen. Nichts wurde gebucht.";}throw e;}}},message->{
                kickSync();refreshLoading();alert("Prüfrunde",message);});}
    private JSONArray savedLoadTours(){try{JSONObject state=new JSONObject(prefs.getString("loading_tours","{}"));
        return prefs.getString("url","").equals(state.optString("local_scope"))?state.getJSONArray("tours"):new JSONArray();}catch(Exception e){return new JSONArray();}}
    private void chooseLoadTour(){JSONArray tours=savedLoadTours();if(tours.length()==0){refreshLoading();alert("Touren",
        "Noch keine freigegebenen Touren auf diesem Handy. Der Abruf läuft bei Empfang automatisch.");return;}
        String[] labels=new String[tours.length()];for(int i=0;i<labels.length;i++){JSONObject tour=tours.optJSONObject(i);
            labels[i]=tour.optString("title")+" · "+tour.optInt("loaded")+"/"+tour.optInt("total")+" geladen";}
        new AlertDialog.Builder(this).setTitle("Tour auswählen").setItems(labels,(d,w)->{
            loadTour=tours.optJSONObject(w).optString("id");paintLoading();refreshLoading();}).
            setNeutralButton("Übersicht",(d,w)->{loadTour="";paintLoading();refreshLoading();}).
            setNegativeButton("Abbrechen",null).show();}
    private void refreshLoading(){
        // Only one poll runs at a time, and none runs while another operation is busy.
        if(loadingPoll||busy||!configured())return;
        // The tour and credentials are captured now, so later changes can be detected when the
        // result arrives.
        String tour=loadTour;AutoSync.Credentials scope=new AutoSync.Credentials(prefs);loadingPoll=true;
        new Thread(()->{
            // Network errors are ignored and leave the stored data unchanged. Each response is
            // tagged with local_scope so later reads can reject data from another server.
            String tours=null,bundle=null;try{tours=scope.request("GET","/api/loading",null,null).put("local_scope",scope.url)
                .toString();if(tour.matches("[a-f0-9]{32}"))bundle=scope.request("GET","/api/loading/"+tour,null,null)
                .put("local_scope",scope.url).toString();}catch(Exception ignored){}
            // If the credentials changed during the request, both results are discarded.
            String finalTours=tours,finalBundle=bundle;liveHandler.post(()->{loadingPoll=false;if(!scope.matches(prefs))return;
                boolean changed=false;
                if(finalTours!=null&&!finalTours.equals(prefs.getString("loading_tours","")))
                    {prefs.edit().putString("loading_tours",finalTours).apply();changed=true;}
                // If the user switched tours meanwhile, the bundle belongs to the old tour and is
                // not stored.
                if(finalBundle!=null&&tour.equals(loadTour)&&!finalBundle.equals(prefs.getString("loading_cache",""))){
                    prefs.edit().putString("loading_cache",finalBundle).apply();changed=true;}
                // Storage is updated in any case, but repainting happens only while the loading
                // tab is visible.
                if(changed&&foreground&&"Laden".equals(tab))paintLoading();});
        },"fahrzeugbestand-ladeliste").start();
    }

    private void checkLoad(String scan,boolean byId){
        JSONObject cache=cachedLoading();if(cache==null||scan==null)return;
        String trimmed=scan.trim();
        // RD inventory codes are normalized case-insensitively, ignoring spaces and dashes, e.g.
        // "rd - 0042" becomes "RD0042".
        String code=trimmed.matches("(?i)RD[ -]*[0-9]+")?"RD"+trimmed.replaceAll("[^0-9]",""):trimmed;
        // A packing-list code must name the currently selected tour.
        if(byId&&!code.matches("FZLOAD1:"+loadTour+":[a-f0-9]{32}")){
            alert("Falscher Packlisten-Code","Bitte den QR-Code einer Position auf dieser Packliste scannen.");return;}
        if(!byId&&(code.startsWith("FZLOAD1:")||code.startsWith("FZDISPO1:"))){
            alert("QR-Code erkannt","Bitte den passenden Scanmodus auswählen.");return;}

        JSONArray rows=cache.optJSONArray("rows");JSONObject match=null;
        if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);
            // The non-empty check prevents an empty code from matching rows whose code,
            // manufacturer or serial field is missing.
            boolean hit=byId?code.endsWith(":"+row.optString("id")):!code.isEmpty()&&
                (code.equals(row.optString("code"))||code.equals(row.optString("manufacturer"))||code.equals(row.optString("serial")));
            // A code matching more than one row is refused rather than booked to a guessed row.
            if(hit){if(match!=null){alert("Mehrdeutiger Barcode","Bitte Inventarnummer oder Packlisten-QR scannen.");return;}match=row;}}
        if(match==null){alert("Nicht auf der Packliste","Keine Ladebuchung für diesen Code.");return;}
        int remaining=match.optInt("qty")-match.optInt("loaded");if(remaining<=0){alert("Bereits geladen",match.optString("name"));return;}

        String tour=cache.optString("id"),name=match.optString("name");
        // The remaining count shown comes from the cached list and may be outdated.
        if(byId)confirm("Ganze Restmenge geladen?",name+"\nBestätigt alle noch offenen Stück dieser Position (zuletzt "+remaining+").",
            ()->queueLoad(tour,code,1));
        else if("bulk".equals(match.optString("kind"))&&remaining>1){
            EditText quantity=input("Eingeladene Menge",5,InputType.TYPE_CLASS_NUMBER);quantity.setText("1");
            form(name+" einladen",quantity,"Bestätigen",()->{try{int value=Integer.parseInt(quantity.getText().toString().trim());
                if(value<1||value>remaining)throw new NumberFormatException();queueLoad(tour,code,value);}
                catch(NumberFormatException e){alert("Menge prüfen","Bitte 1 bis "+remaining+" eingeben.");}});}
        else queueLoad(tour,code,1);
    }

}
