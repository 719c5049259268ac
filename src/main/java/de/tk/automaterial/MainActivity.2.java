package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int CODE = 101;
    private static final int CABLE = 104;
    private static final int UNASSIGNED_SCAN = 109;
    private SharedPreferences prefs;
    private JSONObject state;
    private LinearLayout body;
    private TextView syncBadge;
    private boolean drawerOpen;
    private String stockQuery = "";
    private final Set<String> openedBins = new HashSet<>();
    /**
     * Set by exportLabel before the document picker opens, since the chosen target arrives only in
     * a later activity result.
     */
    private String exportRd = "";
    private int exportWidth = 65;

    /**
     * Receives a fresh copy of the stored state; throwing aborts the booking without saving
     * anything.
     */
    interface Change { void apply(JSONObject s) throws Exception; }

    /**
     * Back closes an open drawer before leaving the activity.
     */
    @Override public void onBackPressed(){if(drawerOpen){closeDrawer();return;}super.onBackPressed();}

    private JSONArray arr(JSONObject s,String k){return s.optJSONArray(k);}
    private JSONObject active(JSONObject s){return JobBook.active(s);}
    /**
     * Returns the first index whose code matches, or -1; every entry must be a JSON object.
     */
    private int find(JSONArray a,String code){for(int i=0;i<a.length();i++) if(a.optJSONObject(i).optString("code").equals(code)) return i;return -1;}
    /**
     * Rejects empty input, anything longer than max, and any ISO control character such as a tab
     * or newline.
     */
    private boolean valid(String v,int max){if(v.isEmpty()||v.length()>max) return false;for(int i=0;i<v.length();i++) if(Character.isISOControl(v.charAt(i))) return false;return true;}

    /**
     * Every booking goes through here. It refuses while the vehicle still awaits its server
     * restore or while load bookings are unresolved. Under the AutoSync.STORE lock it checks that
     * the stored state still equals the in-memory one; if not, it reloads and aborts so the user
     * repeats on fresh data. The change is applied to a copy, capped at 1,750,000 UTF-8 bytes
     * (umlauts count two), and committed synchronously with dirty set. Memory is updated only
     * after commit succeeds; any exception becomes an alert and false.
     */
    private boolean change(Change changer){try{if(prefs.getBoolean("fleet_initial",false)) throw new IOException("Bitte zuerst unter Server den Serverstand dieses Fahrzeugs wiederherstellen.");synchronized(AutoSync.STORE){if(LoadSync.unresolved(prefs)) throw new IOException("Offene Ladebuchungen werden zuerst synchronisiert. Status unter Laden.");String before=prefs.getString("state","{\"stock\":[],\"jobs\":[],\"active\":null}");if(!before.equals(state.toString())){state=new JSONObject(before);render();throw new IOException("Der Serverstand hat sich geändert. Bitte die Buchung mit dem neuen Stand wiederholen.");}JSONObject next=new JSONObject(before);changer.apply(next);String value=next.toString();if(value.getBytes(StandardCharsets.UTF_8).length>1_750_000) throw new IOException("Speichergrenze der Testversion erreicht.");if(!prefs.edit().putString("state",value).putBoolean("dirty",true).commit()) throw new IOException("Speichern auf dem Handy fehlgeschlagen.");state=next;}render();kickSync();return true;}catch(Exception e){alert("Nicht gespeichert",e.getMessage());return false;}}
    /**
     * Bulk items show only quantity and code; unassigned devices show a placeholder instead of
     * their internal key. Extra fields appear only when non-empty.
     */
    private String itemLine(JSONObject p){String code=p.optString("code");String man=p.optString("manufacturer");if(Inventory.bulk(p))return Inventory.qty(p)+" × · Artikelcode "+code;StringBuilder b=new StringBuilder(Inventory.unassigned(p)?"Inventarnummer noch nicht zugeteilt":code);if(!man.isEmpty())b.append(" · Hersteller: ").append(man);String[][] extra={{"maker","Hersteller"},{"model","Modell"},{"serial","S/N"},{"mac","MAC"}};for(String[] part:extra){String value=p.optString(part[0]);if(!value.isEmpty())b.append("\n").append(part[1]).append(": ").append(value);}return b.toString();}

    /**
     * The plate is editable only while no fleet vehicle has been assigned.
     */
    private void stockPage(){JSONArray stock=arr(state,"stock");LinearLayout top=card();label(top,Inventory.count(stock)+" Stück im Fahrzeug",22,0xff123b36,true);String plate=JobBook.plate(state);label(top,plate.isEmpty()?"Kein Kennzeichen eingetragen":"Kennzeichen: "+plate,15,0xff435b55,true);if(prefs.getString("fleet_vehicle","").isEmpty())action(top,plate.isEmpty()?"Kennzeichen eintragen":"Kennzeichen ändern",false,()->editPlate());else label(top,"Das Kennzeichen wurde vom Administrator zugewiesen.",13,0xff435b55,false);
    // Controls are hidden while the query is non-blank; multi-position actions appear only when
    // stock is non-empty.
    LinearLayout search=card();label(search,"Bestand live durchsuchen",17,0xff123b36,true);label(search,"Die Suche dient nur der Kontrolle. Sie bucht nichts.",13,0xff435b55,false);EditText find=input("Artikel, Barcode, Kategorie oder Kiste",120,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);find.setText(stockQuery);find.setSelectAllOnFocus(false);search.addView(find);LinearLayout controls=card();syncBadge(controls);action(controls,"Gerät mit Inventarnummer scannen",true,()->scan(CODE));action(controls,"Gerät ohne Inventarnummer erfassen",false,this::unassignedMenu);action(controls,"Gerät vom Foto erfassen",false,this::photoSource);action(controls,"Kabel / Artikel ohne Inventarnummer scannen",false,()->scan(CABLE));action(controls,"Codes manuell eingeben",false,()->new AlertDialog.Builder(this).setTitle("Material erfassen").setItems(new String[]{"Gerät mit Inventarnummer","Artikel ohne Inventarnummer (Mengenbestand)"},(d,w)->manual(w==0?CODE:CABLE)).show());action(controls,"Inventur auf Server sichern",false,()->sync(false));action(controls,"Fahrzeugbestand per E-Mail senden",false,this::sendStockReport);if(stock.length()==0)label(controls,"Noch kein Material erfasst.",14,0xff435b55,false);else {action(controls,"Mehrere Positionen einsortieren",false,this::sortMultiple);action(controls,"Mehrere Positionen löschen",false,this::deleteMultiple);}boolean searching=!stockQuery.trim().isEmpty();controls.setVisibility(searching?View.GONE:View.VISIBLE);
    // While searching, bins holding matches open by themselves as long as fewer than four bins match
    LinearLayout result=col();body.addView(result);stockResults(stock,result);find.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int after){}public void onTextChanged(CharSequence s,int a,int before,int c){stockQuery=s.toString();boolean empty=stockQuery.trim().isEmpty();if(empty)openedBins.clear();else{Set<String> matching=new HashSet<>();for(int i=0;i<stock.length()&&matching.size()<4;i++){JSONObject item=stock.optJSONObject(i);if(item!=null&&Inventory.matches(item,stockQuery))matching.add(Shelf.locate(item).key());}if(matching.size()<4)openedBins.addAll(matching);}controls.setVisibility(stockQuery.trim().isEmpty()?View.VISIBLE:View.GONE);stockResults(stock,result);}public void afterTextChanged(Editable s){}});body.setFocusableInTouchMode(true);body.requestFocus();}
    /**
     * Walks the stock in reverse stored order, and totals use Inventory.qty so bulk rows count by
     * quantity. A category header starts whenever the normalized category changes between
     * consecutive bins; its count is summed over all bins of that category. An open bin renders at
     * most 100 rows.
     */
    private void stockResults(JSONArray stock,LinearLayout result){result.removeAllViews();ArrayList<JSONObject> found=new ArrayList<>();int total=0;for(int i=stock.length()-1;i>=0;i--){JSONObject item=stock.optJSONObject(i);if(item != null&&Inventory.matches(item,stockQuery)){found.add(item);total+=Inventory.qty(item);}}LinearLayout mode=card(result);label(mode,"Regal im Fahrzeug · "+total+" Stück",18,0xff123b36,true);if(stockQuery.trim().isEmpty())action(mode,"Neue Kiste anlegen",true,()->editBox(null));label(mode,"Kiste öffnen, um die einzelnen Hersteller und Barcodes zu sehen.",14,0xff435b55,false);List<Shelf.Bin> bins=Shelf.bins(found,state,stockQuery.trim().isEmpty());if(bins.isEmpty()){label(mode,"Keine Treffer",14,0xff435b55,false);return;}Map<String,Integer> category=new HashMap<>();for(Shelf.Bin bin:bins)category.merge(Shelf.normalize(bin.place.category),bin.count,Integer::sum);String shownCategory="";for(Shelf.Bin bin:bins){if(!Shelf.normalize(bin.place.category).equals(shownCategory)){shownCategory=Shelf.normalize(bin.place.category);mode=card(result);label(mode,bin.place.category+" · "+category.get(shownCategory)+" Stück",18,0xff123b36,true);}String key=bin.place.key();boolean open=openedBins.contains(key);LinearLayout box=col();mode.addView(box);action(box,(open?"▾ ":"▸ ")+bin.place.bin+" · "+bin.count+" Stück",false,()->{if(open)openedBins.remove(key);else openedBins.add(key);stockResults(stock,result);});if(open){if(!bin.place.bin.equals("Ohne Kiste"))action(box,"Kiste bearbeiten",false,()->editBox(bin.place));if(bin.items.isEmpty())label(box,"Diese Kiste ist leer.",13,0xff435b55,false);for(int i=0;i<Math.min(bin.items.size(),100);i++)stockRow(box,bin.items.get(i));if(bin.items.size()>100)label(box,"Mehr als 100 Positionen. Mit der Suche findest du jeden einzelnen Barcode.",13,0xff435b55,false);}}}
    /**
     * Inventory-number actions exist only for non-bulk items, and label printing only when the
     * code passes RdLabel.rd.
     */
    private void stockRow(LinearLayout container,JSONObject p){LinearLayout row=col();row.setPadding(dp(8),dp(7),dp(8),dp(7));container.addView(row);label(row,p.optString("name"),16,0xff123b36,true);label(row,itemLine(p),14,0xff435b55,false);String cable=Shelf.cableLabel(p);if(!cable.isEmpty())label(row,cable,14,0xff435b55,true);String code=p.optString("code");action(row,Inventory.bulk(p)?"Artikel / Kiste bearbeiten":"Gerät / Kiste bearbeiten",false,()->rename(code,p));if(!Inventory.bulk(p)){action(row,Inventory.unassigned(p)?"Inventarnummer zuweisen":"Inventarnummer ändern",false,()->assignRd(p));if(RdLabel.rd(code))action(row,"Inventaretikett / SuPrint",false,()->labelOptions(code));}action(row,Inventory.bulk(p)?"Stückzahl löschen":"Gerät aus Bestand löschen",false,()->deleteStock(p));}

    private void unassignedMenu(){new AlertDialog.Builder(this).setTitle("Gerät ohne Inventarnummer erfassen").setMessage("Zum Beispiel ein Glasfasermodem mit Seriennummer. Die Inventarnummer kannst du später zuweisen.").setPositiveButton("Herstellerbarcode scannen",(d,w)->scan(UNASSIGNED_SCAN)).setNeutralButton("Barcode eintippen",(d,w)->manual(UNASSIGNED_SCAN)).setNegativeButton("Nur S/N oder MAC",(d,w)->nameDevice(Inventory.unassignedKey(),"",false)).show();}
    /**
     * A bare 1 to 32 digit entry gets the prefix, so "108792" becomes "RD108792"; anything else
     * goes through Inventory.rd. The old code is captured first because identify locates the item
     * by it. Label options are posted so they open after the page rebuilds.
     */
    private void assignRd(JSONObject item){String current=item.optString("code");LinearLayout form=col();label(form,item.optString("name"),17,0xff123b36,true);label(form,itemLine(item),14,0xff435b55,false);EditText input=labeled(form,"Zugewiesene Inventarnummer",Inventory.unassigned(item)?"":current,36);label(form,"Die Nummer muss zum Gerät passen. Danach kannst du ein Etikett erzeugen.",14,0xff435b55,false);saveForm("Inventarnummer zuweisen",form,()->{String raw=value(input);String rd=raw.matches("[0-9]{1,32}")?"RD"+raw:Inventory.rd(raw);if(!RdLabel.rd(rd)){input.setError("Inventarnummer eintragen, z. B. RD108792.");return false;}boolean ok=change(next->Inventory.identify(next,current,rd));if(ok)body.post(()->labelOptions(rd));return ok;});}
    /**
     * Width and heights go through RdLabel.dots, so a 65-wide label is 15 units tall with a 9-unit
     * symbol starting 1 unit below the top. The pixel bitmap is copied to a mutable one because
     * Canvas needs one. Text shrinks to fit w-24: measured 300 against max 276 gives size
     * 27*276/300 = 24.84.
     */
    private Bitmap labelBitmap(String rd,int width)throws Exception{int w=RdLabel.dots(width);int h=RdLabel.dots(15);int code=RdLabel.dots(9);BitMatrix matrix=RdLabel.symbol(rd,w,code);int[] pixels=new int[w*h];Arrays.fill(pixels,Color.WHITE);int quiet=RdLabel.dots(1);for(int y=0;y<code;y++)for(int x=0;x<w;x++)if(matrix.get(x,y))pixels[(quiet+y)*w+x]=Color.BLACK;Bitmap base=Bitmap.createBitmap(pixels,w,h,Bitmap.Config.ARGB_8888);Bitmap result=base.copy(Bitmap.Config.ARGB_8888,true);base.recycle();Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG);ink.setColor(Color.BLACK);ink.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));ink.setTextAlign(Paint.Align.CENTER);ink.setTextSize(27);float max=w-24;float measured=ink.measureText(rd);if(measured>max)ink.setTextSize(27*max/measured);new Canvas(result).drawText(rd,w/2f,h-6,ink);return result;}
    /**
     * The null check comes first because try-with-resources cannot guard it. The stream is always
     * closed and the bitmap recycled even when compression fails.
     */
    private void writeLabel(OutputStream destination,String rd,int width)throws Exception{if(destination==null)throw new IOException("Ziel konnte nicht geöffnet werden.");try(OutputStream output=destination){Bitmap bitmap=labelBitmap(rd,width);try{if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,output))throw new IOException("PNG konnte nicht gespeichert werden.");}finally{bitmap.recycle();}}}
    /**
     * The number is copied before launching so it stays usable if SuPrint is missing or fails to
     * start.
     */
    private void openSuprint(String rd){ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(clipboard==null){alert("Zwischenablage nicht verfügbar","Inventarnummer für SuPrint: "+rd);return;}clipboard.setPrimaryClip(ClipData.newPlainText("Inventarnummer",rd));Intent suprint=getPackageManager().getLaunchIntentForPackage("com.supvan.IPrinterEn");if(suprint==null){alert("Inventarnummer kopiert","Bitte SuPrint manuell öffnen und die Nummer in ein Code-128-Barcodefeld einfügen.");return;}try{startActivity(suprint);Toast.makeText(this,"Inventarnummer kopiert. In SuPrint in ein Code-128-Barcodefeld einfügen.",Toast.LENGTH_LONG).show();}catch(ActivityNotFoundException e){alert("Inventarnummer kopiert","Bitte SuPrint manuell öffnen.");}}
    /**
     * Same number and width give the same name, for example "RD108792-65mm.png", so sharing again
     * overwrites the cached file.
     */
    private String labelFileName(String rd,int width){return rd+"-"+width+"mm.png";}
    /**
     * Read permission is granted through both the flag and ClipData so the receiving app can open
     * the content URI.
     */
    private void shareLabel(String rd,int width){try{File directory=new File(getCacheDir(),"labels");if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Etikettenordner nicht verfügbar.");String name=labelFileName(rd,width);File file=new File(directory,name);writeLabel(new FileOutputStream(file),rd,width);Uri uri=Uri.parse("content://de.tk.automaterial.labels/"+name);Intent share=new Intent(Intent.ACTION_SEND).setType("image/png");share.putExtra(Intent.EXTRA_STREAM,uri);share.setClipData(ClipData.newUri(getContentResolver(),"Inventaretikett",uri));share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivity(Intent.createChooser(share,"Inventaretikett als PNG teilen"));}catch(Exception e){alert("Etikett nicht geteilt",e.getMessage());}}
    private void exportLabel(String rd,int width){exportRd=rd;exportWidth=width;Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png").addCategory(Intent.CATEGORY_OPENABLE);save.putExtra(Intent.EXTRA_TITLE,labelFileName(rd,width));try{startActivityForResult(save,110);}catch(ActivityNotFoundException e){alert("Dateiauswahl fehlt","Bitte PNG teilen oder die Inventarnummer kopieren.");}}

}
