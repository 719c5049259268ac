package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Set<String> openedBins = new HashSet<>();

    private SharedPreferences prefs;
    private JSONObject state;
    private LinearLayout plansBox;
    private JSONArray livePlans;

    private void labelOptions(String rd) {
        LinearLayout box = col(); box.setPadding(dp(16),dp(8),dp(16),dp(10));
        label(box,"Die Vorschau enthält nur den Inventarbarcode und die Nummer im Klartext.",14,0xFF435B55,false);
        final Spinner size=new Spinner(this);
        final String[] names={"40 × 15 mm","65 × 15 mm","68 × 15 mm"}; final int[] widths={40,65,68};
        ArrayAdapter<String> spinnerAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        size.setAdapter(spinnerAdapter);
        // Starts at 65 × 15 mm; the first preview is drawn when the spinner reports this initial
        // selection.
        size.setSelection(1);
        box.addView(size);
        final ImageView preview=new ImageView(this);
        preview.setContentDescription("Code-128-Etikett für "+rd);
        preview.setAdjustViewBounds(true);
        box.addView(preview,new LinearLayout.LayoutParams(-1,dp(88)));
        // One-element holder shared by the size listener and the dismiss listener, so each sees
        // the bitmap currently on screen and can recycle it.
        final Bitmap[] shown = new Bitmap[1];
        size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> p){}
            @Override public void onItemSelected(AdapterView<?> p,View view,int pos,long id){
                Bitmap old=shown[0];
                try {
                    shown[0]=labelBitmap(rd,widths[pos]);
                    preview.setImageBitmap(shown[0]);
                } catch(Exception e) {
                    shown[0]=null;
                    preview.setImageDrawable(null);
                    alert("Etikett prüfen",e.getMessage());
                }
                // The old bitmap is recycled only after the preview shows the new one or has been
                // cleared, so the ImageView never draws a recycled bitmap.
                if(old!=null)old.recycle();
            }
        });
        action(box,"Inventarnummer kopieren und SuPrint öffnen",true,() -> openSuprint(rd));
        action(box,"Etikett als PNG speichern",false,() -> {
            // Export only after a preview rendered without error; the file is built afresh at the
            // selected width, not taken from the preview bitmap.
            if(shown[0]!=null)exportLabel(rd,widths[size.getSelectedItemPosition()]);
        });
        action(box,"Etikett als PNG teilen",false,() -> {
            if(shown[0]!=null)shareLabel(rd,widths[size.getSelectedItemPosition()]);
        });
        label(box,"Der Druck wird in SuPrint bestätigt. Wenn SuPrint im Teilen-Menü fehlt, die Inventarnummer dort in ein Code-128-Feld einfügen.",13,0xFF435B55,false);
        ScrollView scroll=new ScrollView(this); scroll.addView(box);
        final AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Inventaretikett "+rd).setView(scroll)
                .setPositiveButton("Schließen",null).create();
        // Clear the preview before recycling, for the same reason as the spinner listener.
        dialog.setOnDismissListener(done -> {
            preview.setImageDrawable(null);
            Bitmap bitmap=shown[0];
            if(bitmap!=null)bitmap.recycle();
        });
        dialog.show();
    }

    private void editPlate() {
        LinearLayout box = col();
        label(box,"Das Kennzeichen wird in neuen Kundenlisten und in den E-Mail-Berichten gespeichert.",14,0xFF435B55,false);
        EditText plate = labeled(box,"Kfz-Kennzeichen",JobBook.plate(state),24);
        saveForm("Kennzeichen",box,() -> {
            String value=JobBook.normalizePlate(value(plate));
            // An empty plate is allowed and clears it; otherwise it must start with a letter or
            // digit.
            if(!value.isEmpty()&&(!valid(value,24)||!value.matches("[A-ZÄÖÜ0-9][A-ZÄÖÜ0-9 -]*"))){
                plate.setError("Buchstaben, Zahlen, Leerzeichen oder Bindestrich eingeben.");
                return false;
            }
            return change(next -> next.put("plate",value));
        });
    }

    private void deleteAmount(String code,int amount,String name){
        confirm("Aus Fahrzeugbestand löschen?","Entfernen: "+amount+" × "+name+
                ". Keine Buchung auf eine Kundenliste. Diese Änderung kann nicht rückgängig gemacht werden.",
                () -> change(next -> Inventory.removeUnits(arr(next,"stock"),code,amount)));
    }

    private void deleteStock(final JSONObject item){
        final String code=item.optString("code"), name=item.optString("name");
        final int stored=Inventory.qty(item);
        // A single unit needs no count, so the amount prompt is skipped.
        if(stored==1){deleteAmount(code,1,name);return;}
        final EditText count=input("Anzahl",5,InputType.TYPE_CLASS_NUMBER);
        count.setText("1");
        LinearLayout box=col();
        label(box,"Im Fahrzeug: "+stored+" × "+name,14,0xFF435B55,true); box.addView(count);
        saveForm("Wie viele Stück löschen?",box,() -> {
            int amount=0;
            // Non-numeric input leaves amount at 0, which the range check rejects; valid amounts
            // are 1 to stored.
            try{amount=Integer.parseInt(value(count));}catch(NumberFormatException ignored){}
            if(amount<1||amount>stored){count.setError("1 bis "+stored+" eingeben.");return false;}
            deleteAmount(code,amount,name); return true;
        });
    }

    private void sortMultiple(){
        JSONArray stock=arr(state,"stock"); int count=stock.length();
        // Empty stock opens no dialog.
        if(count==0)return;
        final String[] labels=new String[count]; final String[] codes=new String[count];
        for(int row=0;row<count;row++){
            // Rows are listed newest first, so row 0 is the last stock entry; codes and labels
            // share this order.
            JSONObject item=stock.optJSONObject(count-row-1); Shelf.Place place=Shelf.locate(item);
            codes[row]=item.optString("code");
            labels[row]=Inventory.qty(item)+" × "+item.optString("name")+" · "+place.bin+" · "+codes[row];
        }
        final boolean[] selected=new boolean[count];
        final AlertDialog selector=new AlertDialog.Builder(this).setTitle("Positionen für eine gemeinsame Kiste wählen")
                .setMultiChoiceItems(labels,selected,(used,which,checked)->selected[which]=checked)
                .setNegativeButton("Abbrechen",null).setPositiveButton("Weiter",null).create();
        selector.show();
        // Set after show() because getButton returns null before that; replacing the click handler
        // keeps the dialog open when the selection is rejected.
        selector.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            ArrayList<String> chosen=new ArrayList<>();
            for(int i=0;i<count;i++)if(selected[i])chosen.add(codes[i]);
            // Accepts 1 to 50 positions; an empty or larger selection keeps the dialog open.
            if(chosen.isEmpty()||chosen.size()>50){
                alert("Auswahl prüfen","Bitte zwischen 1 und 50 Positionen auswählen.");
                return;
            }
            selector.dismiss();
            LinearLayout box=col(); final ShelfFields place=new ShelfFields(box,null);
            label(box,chosen.size()+" Positionen. Nur die Einsortierung ändert sich, nicht die Stückzahl.",14,0xFF435B55,false);
            saveForm("Auswahl einsortieren",box,()->change(next->{
                JSONArray items=arr(next,"stock");
                // Codes are looked up again in the fresh copy, since the stock may have changed
                // while the dialogs were open.
                for(String code:chosen){
                    int index=find(items,code);
                    // A vanished code throws instead of being skipped, so the batch stops rather
                    // than sorting only part of the selection.
                    if(index<0)throw new IOException("Eine Position fehlt inzwischen. Bitte neu auswählen.");
                    JSONObject item=items.getJSONObject(index);
                    place.set(item,true);openedBins.add(Shelf.locate(item).key());
                }
            }));
        });
    }

    private void deleteMultiple(){
        JSONArray stock=arr(state,"stock"); int count=stock.length();
        if(count==0)return;
        final String[] labels=new String[count]; final String[] codes=new String[count];
        final int[] amounts=new int[count]; final boolean[] selected=new boolean[count];
        for(int row=0;row<count;row++){
            // Quantities are taken when the dialog opens; the confirmation total is their sum,
            // e.g. 3 + 2 = 5 Stück.
            JSONObject item=stock.optJSONObject(count-row-1); amounts[row]=Inventory.qty(item);
            codes[row]=item.optString("code");
            // Unassigned items are labelled by serial, falling back to manufacturer when there is
            // no serial key; other items use their code.
            String id=Inventory.unassigned(item)?item.optString("serial",item.optString("manufacturer")):codes[row];
            // An existing but empty serial also falls back to manufacturer.
            if(id.isEmpty()&&Inventory.unassigned(item))id=item.optString("manufacturer");
            labels[row]=amounts[row]+" × "+item.optString("name")+" ("+(id.isEmpty()?"ohne Inventarnummer":id)+")";
        }
        AlertDialog selector=new AlertDialog.Builder(this).setTitle("Positionen ganz löschen")
                .setMultiChoiceItems(labels,selected,(used,which,checked)->selected[which]=checked)
                .setNegativeButton("Abbrechen",null).setPositiveButton("Weiter",null).create();
        selector.show();
        selector.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            ArrayList<String> chosen=new ArrayList<>(); int total=0;
            for(int i=0;i<count;i++)if(selected[i]){chosen.add(codes[i]);total+=amounts[i];}
            if(chosen.isEmpty()){Toast.makeText(this,"Bitte mindestens eine Position markieren.",Toast.LENGTH_SHORT).show();return;}
            selector.dismiss(); String[] selectedCodes=chosen.toArray(new String[0]);
            confirm("Auswahl aus dem Bestand löschen?",chosen.size()+" Positionen mit insgesamt "+total+
                            " Stück vollständig entfernen? Es wird keine Kundenliste bebucht.",
                    () -> change(next -> Inventory.removePositions(arr(next,"stock"),selectedCodes)));
        });
    }

    private void jobsPage(){
        final JSONObject active=active(state);
        LinearLayout box=card();
        label(box,"Kundenlisten",22,0xFF123B36,true);
        action(box,"Neue Kundenliste anlegen",true,this::begin);
        action(box,"Tagestour",false,()->showDailyRoute(LocalDate.now()));
        box.addView(plansBox=col());updatePlanningBox();
        if(active!=null){
            LinearLayout current=card(); label(current,"Aktiv: "+JobBook.caption(active),22,0xFF123B36,true);
            planDetails(current,active);
            String vehicle=active.optString("plate","");
            if(!vehicle.isEmpty())label(current,"Kennzeichen: "+vehicle,14,0xFF435B55,true);
            JSONArray items=arr(active,"items");
            label(current,Inventory.count(items)+" Stück entnommen",15,0xFF435B55,false);
            action(current,"Serienscan für Inventarnummern starten",true,this::startRdSeries);
            action(current,"Einzelnen Barcode scannen (auch Mengenartikel)",false,() -> scan(102));
            action(current,"Aus Fahrzeugbestand übernehmen",false,this::pickForJob);
            action(current,"Barcode manuell eingeben",false,() -> manual(102));
            if(items.length()>0)action(current,"Abschließen und Materialliste mailen",true,this::closeJob);
            action(current,"Offene Liste löschen",false,()->deleteJob(active));
            for(int row=items.length()-1;row>=0;row--){
                JSONObject item=items.optJSONObject(row); String code=item.optString("code");
                LinearLayout line=card(); label(line,item.optString("name"),17,0xFF123B36,true);
                label(line,itemLine(item),14,0xFF435B55,false);
                action(line,"1 Stück in den Fahrzeugbestand zurück",false,() -> undo(code));
            }
        }else label(box,"Keine Liste zum Scannen ausgewählt. Du kannst mehrere Kundenlisten offen lassen.",15,0xFF435B55,false);
        JSONArray jobs=arr(state,"jobs");
        for(int row=jobs.length()-1;row>=0;row--){
            final JSONObject job=jobs.optJSONObject(row);
            // Identity comparison: the job object already shown as active is not listed again.
            if(JobBook.open(job)&&job!=active){
                String id=job.optString("id");
                LinearLayout line=card(); label(line,JobBook.caption(job),17,0xFF123B36,true); planDetails(line,job);
                // Shows the first 10 characters of "opened" as the date; a shorter value would
                // throw here.
                label(line,"Offen seit "+job.optString("opened").substring(0,10)+" · "+
                        Inventory.count(arr(job,"items"))+" Stück",14,0xFF435B55,false);
                action(line,"Für Scans auswählen",true,()->change(next->JobBook.select(next,id)));
                action(line,"Offene Liste löschen",false,()->deleteJob(job));
            }
        }
        for(int row=jobs.length()-1;row>=0;row--){
            JSONObject job=jobs.optJSONObject(row); if(JobBook.open(job))continue;
            String id=job.optString("id");
            LinearLayout line=card(); label(line,JobBook.caption(job),17,0xFF123B36,true); planDetails(line,job);
            label(line,Inventory.count(arr(job,"items"))+" Stück · "+job.optString("closed").substring(0,10),14,0xFF435B55,false);
            // The "mail:<id>" flag decides the status text and whether the send action is offered.
            label(line,prefs.getBoolean("mail:"+id,false)?"Vom Mailserver angenommen":"E-Mail noch nicht bestätigt",
                    14,0xFF435B55,true);
            action(line,"Materialliste ansehen",false,()->showJob(job));
            if(!prefs.getBoolean("mail:"+id,false))action(line,"Materialliste per E-Mail senden",false,()->sendJobReport(job));
            action(line,"Abgeschlossene Liste löschen",false,()->deleteJob(job));
        }
        // Shown only when something is pending and the app is configured.
        if(hasPending()&&configured())
            action(box,"Sichern und offene Mailaufträge prüfen",false,()->sync(true));
    }

    private void planDetails(LinearLayout box,JSONObject job){
        String planned=job.optString("planned_for",""), address=job.optString("address","");
        if(!planned.isEmpty())label(box,"Geplant: "+planned,14,0xFF435B55,false);
        // An address of only whitespace shows neither the text nor a navigation action.
        if(!address.trim().isEmpty()){
            label(box,address,14,0xFF435B55,false);
            action(box,"Navigation öffnen",false,()->chooseNavigation(address));
        }
        // Editing is offered only for open lists; the save re-checks this, since the list may have
        // closed meanwhile.
        if(JobBook.open(job))action(box,"Adresse und Termin bearbeiten",false,()->editJobAddress(job));
    }

    private void editJobAddress(JSONObject before){
        LinearLayout box=col(); String id=before.optString("id");
        EditText address=labeled(box,"Straße, Hausnummer, PLZ, Ort",before.optString("address",""),220);
        EditText date=labeled(box,"Termin (JJJJ-MM-TT, optional)",before.optString("planned_for",""),10);
        pickDayButton(box,date);
        saveForm("Adresse und Termin",box,() -> {
            String value=value(address), planned=value(date);
            // An empty address or date is allowed and stores an empty value.
            if(!value.isEmpty()&&!valid(value,220)){address.setError("Bitte die Adresse prüfen.");return false;}
            if(!planned.isEmpty()&&!DailyRoute.dateValid(planned)){date.setError("Bitte einen gültigen Termin wählen.");return false;}
            return change(next->{
                // The job is looked up by id in the fresh copy; the "before" object is used only
                // to prefill the form.
                JSONObject job=JobBook.find(next,id);
                if(!JobBook.open(job))throw new IOException("Diese Kundenliste ist nicht mehr offen.");
                job.put("address",value).put("planned_for",planned);
            });
        });
    }

    private void pickDayButton(LinearLayout box,EditText date){
        action(box,"Datum wählen",false,()->{
            String value=value(date);
            // An empty or invalid date opens the picker at today.
            pickDay(DailyRoute.dateValid(value)?LocalDate.parse(value):LocalDate.now(),
                    chosen->date.setText(chosen.toString()));
        });
    }

    private void pickDay(LocalDate start,Consumer<LocalDate> before){
        // DatePickerDialog months run 0 to 11, hence +1 and -1; March is passed as 2.
        new DatePickerDialog(this,(view,year,month,day)->before.accept(LocalDate.of(year,month+1,day)),
                start.getYear(),start.getMonthValue()-1,start.getDayOfMonth()).show();
    }

    private void showDailyRoute(LocalDate first){
        LinearLayout box=col(); box.setPadding(dp(18),dp(6),dp(18),dp(12));
        ScrollView scroll=new ScrollView(this); scroll.addView(box);
        String day=first.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Tagestour · "+day).setView(scroll)
                .setNegativeButton("Schließen",null).create();
        // Another date closes this dialog and builds a new one for that day.
        action(box,"Anderes Datum wählen",false,()->pickDay(first,chosen->
                {dialog.dismiss();showDailyRoute(chosen);}));
        if(configured())action(box,"Geplante Tour der Dispo ansehen",true,()->showDispatchRoute(first));
        LinearLayout list=col(); box.addView(list);
        // The saved stop order is keyed by server url, plate and ISO date (yyyy-MM-dd), so each
        // vehicle and day keeps its own order.
        String key="tour-order:"+prefs.getString("url","")+":"+JobBook.plate(state)+":"+first;
        // A malformed stored order is treated as no stored order.
        JSONArray storedOrder; try{storedOrder=new JSONArray(prefs.getString(key,"[]"));}
        catch(JSONException malformed){storedOrder=new JSONArray();}
        drawDailyStops(list,DailyRoute.stops(first.toString(),arr(state,"jobs"),livePlans,storedOrder),key,scroll);
        dialog.show();
    }
}
