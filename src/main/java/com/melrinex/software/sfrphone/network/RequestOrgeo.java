/*
 * Collects athlete records keyed by "ref_id" and posts the whole queue as one JSON object
 * {"persons": [...]} to a URL that init loads from the current discipline. sendData and
 * sendDataAlllist enqueue records and start a run; the run executes sendNextBatch on the shared
 * executor, and completeSending feeds retries back into it. A 200 reply empties the queue and
 * reports the latest finish time. Other replies and network failures spend attempts from shethik
 * and retry after RETRY_DELAY. A data error sets STATUS_ERROR, and later runs then discard the
 * queue unsent until setStatusError(false). pendingQueue is the lock for enqueuing and for each
 * send attempt.
 */
package com.melrinex.software.sfrphone.network;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestOrgeo {

  private static final String TAG = "RequestOrgeo";
  /**
   * Milliseconds that completeSending sleeps before the next attempt; the toast shows it as 10
   * seconds.
   */
  private static final int RETRY_DELAY = 10000;   //период спустя для следующей попытки
  /**
   * Attempt budget loaded into shethik by startSending and again whenever a run ends.
   */
  private static final int MAX_KOL_RELIZ = 5;  // кол-во реализаций при ошибке отправки

  private final LinkedList<Map<String, Object>> pendingQueue = new LinkedList<>();
  /**
   * True from startSending until a run ends; setPending and other callers can write it without
   * taking the lock.
   */
  public boolean isSending = false;
  private final Handler handler;
  private final Gson gson = new Gson();
  private String url ="";
  private String time = "";
  /**
   * Latest finish time reported so far. It starts at 0 and only grows.
   */
  private long timelong = 0L;
  private boolean STATUS_ERROR = false;
  /**
   * Set false by setShethik; when attempts run out, the queue is dropped only while this is true.
   */
  private boolean STATUS_NETWORK = true;
  /**
   * Attempts left in the current run.
   */
  private int shethik = 0;

  private OkHttpClient client;

  public void init() {
    // The discipline list is indexed by getCurrentDaySor() itself, unlike the day list read after
    // a successful send.
    url=StartBaseClass.getDisziplinesList().get(StartBaseClass.getCurrentDaySor()).getOrgeo();   // загрузка из базы
    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "OrgeoYesNo " + url  );
  }

  public RequestOrgeo() {
    this.handler =  MainActivity.mainHandler;
  }


  public int getMapSize() {
    return pendingQueue.size();
  }

  public boolean getMapEmptyNo() {
    return !pendingQueue.isEmpty();
  }

  public void setPending(boolean isActive) {
    this.isSending = isActive;
  }

  public void setStatusError(boolean isActive) {
    this.STATUS_ERROR = isActive;
    // Clearing the error also blanks the status-bar error text.
    if(!STATUS_ERROR) StartBaseClass.setErrOrgeo(""); // в статус бар
  }
  public void setStatusNetwork(boolean isActive) {
    this.STATUS_NETWORK = isActive;
  }

  public boolean getStatusError() {
    return STATUS_ERROR;
  }

  public void sendData(Map<String, Object> data) {
    synchronized (pendingQueue) {

      boolean Like_no=false;            //есть спортсмен или нет
      // Duplicates are dropped, not merged. If "12" is already queued, a newer record for "12" is
      // discarded and the older one stays.
      if(!pendingQueue.isEmpty())
       for (int i = 0; i <pendingQueue.size(); i++) {  // перебирают
         if (pendingQueue.get(i).get("ref_id").equals(data.get("ref_id"))) {  // Ссылка на спорстмена
           Like_no=true;  break;
         }
       }

      if(!Like_no)  pendingQueue.add(data);
      Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Добавили data" );
      // If a run is active it will pick the record up, because each attempt sends the entire
      // queue.
      if (!isSending) {
        startSending();
      }
    }
  }

  public void sendDataAlllist(LinkedList<Map<String, Object>> linkedList) {
    synchronized (pendingQueue) {

      // Unlike sendData, no ref_id check: duplicates can be queued.
      pendingQueue.addAll(linkedList);
      Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", linkedList.size() + " Добавили кучу data = "+pendingQueue.size());
      if (!isSending) {
        startSending();
      }
    }
  }

  public void startSending() {
    // Restores the attempt budget and network flag, then runs sendNextBatch through the executor's
    // log-only overload.
    if (isSending) return;   // процесс уже идёт
     STATUS_NETWORK=true;
    isSending = true;
    shethik=MAX_KOL_RELIZ;
    MainActivity.taskExecutorClass.execute(this::sendNextBatch);
  }

  public void clearPending() {
    pendingQueue.clear();
  }

  public void setShethik(int i)
  {
    shethik=i;
    // Marks the network as down, which makes an exhausted run keep the queue.
    STATUS_NETWORK = false;
  }

  public boolean isInit() {
    return url.length() > 0;
  }

  private void sendNextBatch() {

    // Runs on an executor thread; the checks are made under the lock, so a record added by
    // sendData either is seen here or finds isSending already cleared.
    synchronized (pendingQueue) {
    // Holding the lock during the call below makes enqueuing callers wait until the server
    // answers.
    if (pendingQueue.isEmpty()) {
      isSending = false;
      return;
    }
    if(STATUS_ERROR) {  // При ошибке очередь сбрасывают
      pendingQueue.clear();
      isSending = false;
      shethik=MAX_KOL_RELIZ;
      return;
    }

    Map<String, List<Map<String, Object>>> batch = new HashMap<>();
    Response response = null;
    String message_no="Использован лимит повторов\n\nПопробуйте отправить позже.";  // сообщение по окончании отправки



      // A snapshot of the whole queue, so the batch size equals the queue size while the lock is
      // held.
      batch.put("persons", new ArrayList<>(pendingQueue));
      try {
        String responseBody = "";
        try {
          // значит json
          String dataJson = gson.toJson(batch);
          Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", pendingQueue.size() + " Запускаем отправку data: " + dataJson);
          client = new OkHttpClient();
          RequestBody body = RequestBody.create(MediaType.parse("application/json"), dataJson);
          Request request = new Request.Builder()
              .url(url)
              .post(body)
              .build();
          response = client.newCall(request).execute();
          final String finalResponseCode = String.valueOf(response.code());
          // Becomes the code plus the extracted message, for example "502 Bad Gateway".
          responseBody = parseResponseText(response);

          // Обработка результата
          if (finalResponseCode.equals("200") ) {
            StartBaseClass.setErrOrgeo("");   // при успехе обнуляют данные об ошибке, до сообщения экрану
            Jon.fragmentStartStreaming("orgeo",batch.get("persons").size());

            // Read before clearing: this is the ref_id of the last record sent.
            String like_last=(String) pendingQueue.get(batch.get("persons").size()-1).get("ref_id");
            Log.d(TAG + " " + Jon.logWithLineNumber()+" pendingQueue: ", " ref_id: " + like_last);

            // The first pass clears everything, so the queue ends up empty.
            for (int i = 0; i < batch.get("persons").size(); i++)  // перебирают
            {  if (!pendingQueue.isEmpty()) pendingQueue.clear();}   // получили 200

            SportsmenClass spts = StartBaseClass.getSportsPoKluchInBaseMap(like_last);  //  за последним
            time=spts.getDaysStartList().get(StartBaseClass.getCurrentDaySor()-1).getFinishUch();  // Время финиша
            long ftime=Jon.strokaTimeToLongCalendar(time);
            // Because timelong starts at 0, the first successful send reports any positive finish
            // time.
            if(ftime > timelong) { // если больше то заменить и отправить
              timelong=ftime;
              Jon.fragmentStartStreaming("orgeotime",timelong);
            }

            Log.d(TAG + " " + Jon.logWithLineNumber() + " Request: ", finalResponseCode+" Success: " + responseBody );
            isSending = false;
            STATUS_ERROR=false;
            STATUS_NETWORK=true;
            message_no=responseBody;
            if(shethik>0 )   Jon.static_toast_short(message_no);

          } else {  // логика при ошибке отправки
            StartBaseClass.setErrOrgeo(responseBody);   //  в статус бар записываю ошибку
            Jon.fragmentStartStreaming("orgeoerror",responseBody);  // Посылаем в статус бар
              Log.e(TAG + " " + Jon.logWithLineNumber() + " Request: ", finalResponseCode+" Error response: " + responseBody );

               // Treated as a data error when the text contains "ERROR" or the code is above 400.
               // Setting shethik to 0 ends the run in the block below, which shows message_no.
               if(responseBody.contains("ERROR") || (Integer.parseInt(finalResponseCode) > 400)) // ошибка в данных: повторы прекращают
               { message_no= "ORGEO: Исправьте ошибку и попробуйте отправить данные еще раз.";
                                  STATUS_ERROR=true;
                                  shethik =0;
                }
                else
                {
                  // Any other non-200 reply, for example a 3xx, spends one attempt and schedules
                  // another try.
                  if(shethik>0 ) {shethik--; completeSending();}
                }
          }
          // Reached only when no exception was thrown above.
          response.close(); // Закрыть подключение

        } catch (IOException e) {
          Log.e(TAG + " " + Jon.logWithLineNumber() + "Request: ", responseBody +"=Network error", e);
          StartBaseClass.setErrOrgeo("⚡ Network error");
          Jon.fragmentStartStreaming("orgeoerror", "⚡ Network error");  // Посылаем в статус бар
          if (shethik > 0) {
            // Pre-decrement: with shethik at 1 it becomes 0, no toast appears, and a retry is
            // still scheduled only when STATUS_NETWORK is true.
            if (--shethik > 0)
             {
                Jon.static_toast_short("Ошибка связи\n" +
                    "Повтор через "+(long) (RETRY_DELAY / 1000) +
                    " сек...\n" +
                    "осталось попыток "+shethik);
              }

            if (shethik != 0 || STATUS_NETWORK)
             {
                completeSending();
             }
          }
        }
   } catch (Throwable e){
        Log.e(TAG + " " + Jon.logWithLineNumber()+": ", "Дошли до finaly, shethik "+shethik);
        if (shethik == 0)
          {
            if( STATUS_NETWORK) {
              for (int i = 0; i < batch.get("persons").size(); i++) // перебирают
                 if (!pendingQueue.isEmpty()) pendingQueue.clear(); // который ошибочно отправлялся
            }

            isSending = false;
            shethik = MAX_KOL_RELIZ;
            Jon.static_toast_short(message_no);
          }  // отправка окончена
        isSending = false; // повтора нет: следующая запись начнет отправку заново

        throw e;
      }

      Log.e(TAG + " " + Jon.logWithLineNumber()+": ", "Дошли до finaly, shethik "+shethik);
      // A run ends once attempts reach 0. The toast shows the limit message unless the server text
      // or the data-error message replaced it.
      if (shethik == 0)
      {
         if( STATUS_NETWORK) {
           for (int i = 0; i < batch.get("persons").size(); i++) // перебирают
              if (!pendingQueue.isEmpty()) pendingQueue.clear();
         }


          isSending = false;
          shethik = MAX_KOL_RELIZ;
          Jon.static_toast_short(message_no);
       }

    }
  }


  /**
   * The body is read once here. If reading fails, the result is just the code and a space, for
   * example "503 ".
   */
  private String parseResponseText(Response response) {
    int responseCode ;
    // Получаем код ответа
    responseCode = response.code();
    String responseMessage = response.message();
    List<String> responseBody =new ArrayList<>();
    Headers headers = response.headers();

    String responseBody1 ="";

      try {
        responseBody1 = getErrorMessage(response,response.body().string());
      } catch (IOException ex) {
        Log.e(TAG + " " + Jon.logWithLineNumber()+": ", ex.getMessage(),ex);
      }

    return responseCode+" "+responseBody1;

  }
  /**
   * Tries the JSON field "response" first. A non-JSON body or a missing field falls back to the
   * header, then to the HTML title.
   */
  private String getErrorMessage(Response response,String responseBody ) {
    try {
      // Пытаемся распарсить JSON
      JSONObject json = new JSONObject(responseBody);
      return json.getString("response");

    } catch (JSONException e) {
      // Если не JSON, берём сообщение из заголовка
      String responseMessageHeaders= response.header("RGEO-ONLINE-RESPONSE-MESSAGE");

      if (responseMessageHeaders != null) {
        return responseMessageHeaders;
      }

      // Извлекаем короткое сообщение из HTML title
      return extractShortError(responseBody);
    }
  }

  private String extractShortError(String html) {
    // Извлекаем содержимое тега title
    int start = html.indexOf("<title>");
    int end = html.indexOf("</title>");

    if (start != -1 && end != -1 && end > start) {
      // 7 is the length of "<title>". For example, "<title> Not Found </title>" gives "Not Found".
      return html.substring(start + 7, end).trim();
    }

    html.length();
    // Если не нашли title, общее сообщение
    return "Ошибка сервера";
  }


  /**
   * Runs while sendNextBatch still holds the lock. The queued task sleeps on an executor thread
   * and takes the lock again only inside sendNextBatch.
   */
  private void completeSending() {
    synchronized (pendingQueue) {
      if (pendingQueue.isEmpty()) {
        isSending = false;
      } else {     // повторная отправка после паузы
        MainActivity.taskExecutorClass.execute(() -> {
          try {
            Thread.sleep(RETRY_DELAY);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();  // восстанавливаем флаг прерывания
          }
          sendNextBatch();
        });
      }
    }

  }
}
