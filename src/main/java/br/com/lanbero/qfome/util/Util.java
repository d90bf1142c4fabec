/*
 * Static helpers for an Android app. They cover network and Play Services checks, formatting of
 * money, dates and elapsed time, clock arithmetic and CPF validation, plus a notification that
 * opens MainControllerActivity. The only shared state is one cached SharedPreferences instance.
 * getPreferences fills it on first use, and the offset, menu-date, restricted-mode and city
 * readers all go through it. Server-time helpers take the device clock and subtract the stored
 * offset from getDiffTime, so they share one idea of "now on the server". No method needs another
 * to run first, because every preference read has a default for when the key is missing.
 */
package br.com.lanbero.qfome.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.services.CidadeServiceKt;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Pattern used by getDateComplete and getMinutosUltimoCarregamento; the stored menu-update
     * date is parsed with it, so that value must be written in this layout.
     */
    public static final String DATETIME_FORMAT_US = "yyyy-MM-dd HH:mm:ss";

    /**
     * Lazily filled by getPreferences and then shared by every caller for the life of the process.
     */
    private static SharedPreferences preferences = null;

    private static final int ID_NOTIFICATION = 4648;
    /**
     * Used for both entries of the vibration pattern below: wait 500 ms, then vibrate 500 ms.
     */
    private static final int TIME_VIBRATE = 500;

    /**
     * The first caller's context opens the "PREFS" file in mode 0 (private). Later calls return
     * that same cached instance whatever context they pass.
     */
    public static SharedPreferences getPreferences(Context context){
        if (preferences == null) {
            preferences = context.getSharedPreferences("PREFS", 0);
        }

        return preferences;
    }

    /**
     * Returns true as soon as any network reported by the system is CONNECTED. It returns false if
     * there is no ConnectivityManager, the array is null, or nothing is connected.
     */
    public static boolean infoConexacao(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;

        NetworkInfo[] info = connMgr.getAllNetworkInfo();

        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) { return true; }
            }
        }

        return false;
    }

    /**
     * When the status is not SUCCESS, the method returns false even after showing the recovery
     * dialog, so the caller must try again after the user acts. The value 9000 is the request code
     * passed to the dialog.
     */
    public static boolean checkPlayServices(Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (status != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 9000);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            } else {
                Log.i("BlogJeanSouza", "Device not support Google Play Services");
            }

            return false;
        }

        return true;
    }

    public static String formatoDinheiro(Double pValor) {
        // Two decimals in the default locale, then any dot becomes a comma: 12.5 gives "R$ 12,50".
        return "R$ " + String.format("%.2f", pValor).replace(".", ",");
    }

    /**
     * Uses device time; Calendar numbering runs 1 = Sunday to 7 = Saturday.
     */
    public static int getDiaSemana() {
        GregorianCalendar gC = new GregorianCalendar();
        gC.setTime(new Date());
        return gC.get(GregorianCalendar.DAY_OF_WEEK);
    }

    public static String getDataHoje(String pFormato) {
        SimpleDateFormat formato = new SimpleDateFormat(pFormato);

        return formato.format(new Date());
    }

    public static String getHoraMinuto(Date pDate) {
        SimpleDateFormat formato = new SimpleDateFormat("HH:mm");

        return formato.format(pDate);
    }

    public static String getDataHoraAcompanhamento(Date pDate) {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM HH:mm");

        return formato.format(pDate);
    }

    /**
     * Any exception thrown while formatting yields null instead of propagating.
     */
    public static String getDateComplete(Date pDate) {
        SimpleDateFormat formato = new SimpleDateFormat(DATETIME_FORMAT_US);
        String dataFormatada;
        try {
            dataFormatada = formato.format(pDate);
        } catch (Exception e) {
            dataFormatada = null;
        }

        return dataFormatada;
    }

    /**
     * A string that does not parse in the given pattern gives null, so callers must check before
     * use.
     */
    public static Date getDateFromString(String pDataString, String pFormato) {
        SimpleDateFormat formato = new SimpleDateFormat(pFormato);
        Date data;
        try {
            data = formato.parse(pDataString);
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /**
     * Each digit is drawn independently from a fresh Random. A length of zero or less gives an
     * empty string.
     */
    public static String generateStringNumber(int length) {
        char[] chars = "0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++)
        {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        String output = sb.toString();
        return output;
    }

    public static String getHoraMinutoAtual() {
        SimpleDateFormat formato = new SimpleDateFormat("HH:mm");

        return formato.format(new Date());
    }

    /**
     * The time is compared as "HH:mm" text, which orders correctly because both fields are
     * zero-padded. "Now" is the device time minus pDiffTime, meaning server time. The result is 0
     * inside the window, -1 before the start and 1 after the end.
     */
    public static int compareHoraIntervalo(String pInicio, String pFim, long pDiffTime) {
        SimpleDateFormat formato = new SimpleDateFormat("HH:mm");
        Date agora = new Date(), agoraServidor = new Date();
        agoraServidor.setTime(agora.getTime() - pDiffTime);

        String horaAtual = formato.format(agoraServidor);

        // An end earlier than the start means the window wraps past midnight. For 22:00–02:00, a
        // time of 23:30 gives 0, while 03:00 falls through to -1 below.
        if (pFim.compareTo(pInicio) < 0 && (horaAtual.compareTo(pInicio) >= 0 || horaAtual.compareTo(pFim) < 0)) {
            return 0;
        } else
        if (horaAtual.compareTo(pInicio) >= 0 && horaAtual.compareTo(pFim) < 0) {
            return 0;
        } else
        if (horaAtual.compareTo(pInicio) < 0) {
            return -1;
        }
        // In an ordinary window such as 10:00–14:00, 15:00 gives 1. Exactly 14:00 matches no
        // branch and ends with 0 at the bottom.
        if (horaAtual.compareTo(pFim) > 0) {
            return 1;
        }

        return 0;
    }

    public static long getDiffTime(Context pContext) {
        SharedPreferences prefs = getPreferences(pContext);

        // Offset in milliseconds that is subtracted from device time to get server time; it
        // defaults to 0 when it has never been stored.
        return prefs.getLong("DIFF_TIME_DATETIME", 0L);
    }

    public static long getDiffTimeWithFuso(Context pContext) {
        // The city's zone difference in hours is converted to milliseconds, so 1.5 hours becomes
        // 5,400,000 ms. That amount is then taken off the stored offset.
        long diffFuso = (long)(CidadeServiceKt.getFusoDiferencaCidadeAtual(pContext) * 60.0F * 60.0F * 1000.0F); // diferença de fuso em milliseconds

        return getDiffTime(pContext) - diffFuso;
    }

    /**
     * Only dots and dashes are stripped, so any other non-digit that survives the length check
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static boolean validaCPF(String pCpf) {
        pCpf = pCpf.replace(".", "");
        pCpf = pCpf.replace("-", "");

        if (pCpf.length() != 11) return false;

        boolean valido = true;

        //se o código for formado por números repetidos, já setar ele como inválido, SEM verificar
        for (int i = 1; i < 11 && valido; i++) {
            if (pCpf.charAt(i) != pCpf.charAt(0)) {
                valido = false;
            }
        }

        // se não for formado por números repetidos, faz a verificação
        if(valido || pCpf.equals("12345678909")) return false;


        int[] numeros = new int[11];

        int soma = 0;
        int peso = 10;
        //Converte Char para Int
        for (int i = 0; i < 11; i++) {
            numeros[i] = Integer.parseInt(String.valueOf(pCpf.charAt(i)));
        }

        //Multiplica os números por seus respectivos pesos
        for (int i = 0; i < 9; i++) {
            // The weights run 10 down to 2 over the first nine digits. For 111444777 the sum is
            // 162, and 162 % 11 = 8, so the tenth digit must be 11 - 8 = 3.
            soma = soma + ((peso - i) * numeros[i]);
        }

        //Calcula d1 pegando o resto da soma por 11
        soma = soma % 11;
        // A remainder of 0 or 1 requires the check digit to be 0.
        if (soma == 1 || soma == 0) {
            if (numeros[9] != 0) {
                return false;
            }
        } else {
            if (numeros[9] != 11 - soma) {
                return false;
            }
        }

        //Multiplica os números por seus respectivos pesos
        soma = 0;
        peso = 11;
        for (int i = 0; i < 10; i++) {
            // The weights run 11 down to 2 over ten digits, which now include the first check
            // digit. For 1114447773 the sum is 204, and 204 % 11 = 6, so the last digit must be 5;
            // 111.444.777-35 therefore passes.
            soma = soma + ((peso - i) * numeros[i]);
        }

        //Calcula d2 pegando o resto da soma por 11
        soma = soma % 11;
        if (soma == 1 || soma == 0) {
            if (numeros[10] != 0) {
                return false;
            }
        } else {
            if (numeros[10] != 11 - soma) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies every key of the JSON object into the map, overwriting any existing entries with the
     * same key. A value that is not numeric is stored as NaN by optDouble.
     */
    public static void setUpHash(HashMap<String, Double> pMap, JSONObject pKeys) {
        for(Iterator<String> iter = pKeys.keys(); iter.hasNext();) {
            String key = iter.next();
            pMap.put(key, pKeys.optDouble(key));
        }
    }

    public static void geraNotification(Context pContext, String pTitulo, String pMensagem, int pIdPedidoNotificacao) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(pContext)
            .setSmallIcon(R.drawable.ic_stat_logo_notificacao)
            .setContentText(pMensagem);

        // A title that is blank after trimming is left unset, so only the text shows.
        if (!pTitulo.trim().isEmpty()) {
            mBuilder.setContentTitle(pTitulo);
        }

        PendingIntent resultPendingIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(pContext);

        Intent resultIntent;

        // Only a positive order id is attached as an extra for MainControllerActivity; otherwise
        // the activity opens without it.
        if (pIdPedidoNotificacao > 0) {
            resultIntent = new Intent(pContext, MainControllerActivity.class);
            resultIntent.putExtra("ID_PEDIDO_NOTIFICACAO", pIdPedidoNotificacao);
            stackBuilder.addParentStack(MainControllerActivity.class);
       } else {
            resultIntent = new Intent(pContext, MainControllerActivity.class);
            stackBuilder.addParentStack(MainControllerActivity.class);
        }

        stackBuilder.addNextIntent(resultIntent);

        // One pending intent per order, kept and updated, so an older notification still opens
        // its order after a newer one is shown.
        resultPendingIntent = stackBuilder.getPendingIntent(pIdPedidoNotificacao, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(pMensagem);

        mBuilder.setStyle(bigStyle);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);

        // DEFAULT_ALL also asks for default sound and vibration; the explicit vibration pattern is
        // set right after it.
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setVibrate(new long[] { TIME_VIBRATE, TIME_VIBRATE });

        int colorPrimary = pContext.getResources().getColor(R.color.colorPrimary);

        mBuilder.setColor(colorPrimary);

        NotificationManager notificationManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On later calls the channel already exists. Creating it again keeps the light and
            // vibration settings it was first registered with.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "NOTIFICATION_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(colorPrimary);
            channel.enableVibration(true);
            channel.setVibrationPattern(
                    new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }

        Random rand = new Random();

        // The notification id is drawn from 0–999 on each call, so successive notifications
        // usually appear side by side rather than replacing each other.
        notificationManager.notify(rand.nextInt(1000), mBuilder.build());
    }

    /**
     * Adds the value under "access_api" to the outgoing JSON, replacing any value already there;
     * put throws JSONException only in the cases where org.json's put does.
     */
    public static void setAccessApiKey(JSONObject pJsonPost) throws JSONException {
        pJsonPost.put("access_api", "YOUR_ACCESS_API_KEY");
    }

    public static String getDataDiferenca(Date pDataPedido) {
        StringBuilder retorno = new StringBuilder();

        SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm");
        SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");

        Date agora = new Date();

        Long segundo = 1000L;
        Long minuto = segundo * 60;
        Long hora = minuto * 60;
        Long dia = hora * 24;
        Long diferenca = agora.getTime() - pDataPedido.getTime();

        // Up to and including one hour, minutes are shown, so exactly 60 minutes reads "60
        // minuto(s)". A date in the future gives a negative difference, which is clamped to 0
        // minutes.
        if (diferenca <= hora) {
            Long minutos = diferenca / minuto;
            minutos = minutos > 0 ? minutos : 0L;

            retorno.append(minutos);
            retorno.append(" minuto(s) atr\u00e1s");
        } else
        if (diferenca <= dia) {
            // Integer division floors the value, so 90 minutes reads "1 hora(s)".
            retorno.append((diferenca / hora));
            retorno.append(" hora(s) atr\u00e1s");
        } else
        if (diferenca <= dia * 2) {
            retorno.append("Ontem - ");
            retorno.append(formatoHora.format(pDataPedido));
        } else {
            retorno.append(formatoData.format(pDataPedido));
        }

        return retorno.toString();
    }

    public static String getDataAtualizacaoCardapio(Context pContext) {
        SharedPreferences prefs = getPreferences(pContext);
        String data = prefs.getString("DATE_UPDATE_CARDAPIO", null);

        // A missing date is turned into "", which getMinutosUltimoCarregamento then fails to
        // parse.
        return data != null ? data : "";
    }

    public static boolean inRestrictedMode(Context pContext) {
        SharedPreferences prefs = getPreferences(pContext);

        return prefs.getBoolean("RESTRICTED_MODE", false);
    }

    /**
     * Counts whole minutes from the stored menu-update time to server time. A missing or
     * unparseable date returns 0, the same value as an update made less than a minute ago.
     */
    public static long getMinutosUltimoCarregamento(Context pContext) {
        Long minuto = 60L/*s*/ * 1000/*millisegundos*/;
        SimpleDateFormat formatoData = new SimpleDateFormat(Util.DATETIME_FORMAT_US);
        Date dataUltimaAtualizacao;
        try {
            dataUltimaAtualizacao = formatoData.parse(getDataAtualizacaoCardapio(pContext));
        } catch (ParseException e) {
            return 0;
        }
        Date agora = new Date();
        Date agoraServidor = new Date();
        agoraServidor.setTime(agora.getTime() - getDiffTime(pContext));

        long mins = (agoraServidor.getTime() - dataUltimaAtualizacao.getTime()) / minuto;

        return mins;
    }

    public static String getChaveDiaSemanaServidor(Context pContext) {
        Date agora = new Date();
        Date agoraServidor = new Date();
        // Shifting by the stored offset makes the weekday key follow the server's day rather than
        // the device's.
        agoraServidor.setTime(agora.getTime() - getDiffTime(pContext));

        GregorianCalendar gC = new GregorianCalendar();
        gC.setTime(agoraServidor);
        return getChaveDiaSemana(gC.get(GregorianCalendar.DAY_OF_WEEK));
    }

    /**
     * Any exception from building or showing the Snackbar, for example no suitable parent for the
     * view, is logged instead of being thrown.
     */
    public static void showSnackbarMessage(View pContextView, String pMensagem) {
        try {
            Snackbar.make(pContextView, pMensagem, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("QFome", "N\u00e3o foi poss\u00edvel exibir a mensagem a seguir na Snackbar: " + pMensagem);
        }
    }

    public static int getIdCidadeAtual(Context pContext) {
        SharedPreferences prefs = Util.getPreferences(pContext);

        // City id 1 is returned when no city has been saved.
        return prefs.getInt("SELECTED_CITY", 1);
    }

    public static String joinStr(String pSeparador, List<String> pStrings) {
        StringBuilder builder = new StringBuilder();

        for (String str: pStrings) {
            // The separator goes only between items, so an empty list gives "" and a single item
            // has no separator.
            if (builder.length() > 0) builder.append(pSeparador);

            builder.append(str);
        }

        return builder.toString();
    }

    public static String getAppVersion() {
        return "2.7.4";
    }

    /** Compares versions part by part as numbers, e.g. "2.10.0" is after "2.9.5"; a missing or non-numeric part counts as 0. */
    public static int comparaVersoes(String pVersao1, String pVersao2) {
        String[] partes1 = pVersao1.trim().split("\\."), partes2 = pVersao2.trim().split("\\.");
        for (int i = 0; i < Math.max(partes1.length, partes2.length); i++) {
            // Non-digits are dropped inside each part, so "3-beta" compares as 3.
            String parte1 = i < partes1.length ? partes1[i].replaceAll("[^0-9]", "") : "";
            String parte2 = i < partes2.length ? partes2[i].replaceAll("[^0-9]", "") : "";
            int diferenca = Long.compare(parte1.isEmpty() ? 0 : Long.parseLong(parte1), parte2.isEmpty() ? 0 : Long.parseLong(parte2));
            if (diferenca != 0) return diferenca;
        }
        return 0;
    }

    /**
     * Expects Calendar weekday constants, from SUNDAY = 1 to SATURDAY = 7; any other number gives
     * "".
     */
    public static String getChaveDiaSemana(int pDiaSemana) {
        switch (pDiaSemana) {
            case GregorianCalendar.SUNDAY: return "dom";
            case GregorianCalendar.MONDAY: return "seg";
            case GregorianCalendar.TUESDAY: return "ter";
            case GregorianCalendar.WEDNESDAY: return "qua";
            case GregorianCalendar.THURSDAY: return "qui";
            case GregorianCalendar.FRIDAY: return "sex";
            case GregorianCalendar.SATURDAY: return "sab";
            default: return "";
        }
    }

    /**
     * The numbering differs from Calendar's: here 0 is Monday and 6 is Sunday, and any value
     * outside 0–6 gives "".
     */
    public static String getDiaSemanaServidor(int pDia) {
        switch (pDia) {
            case 0: return "segunda-feira";
            case 1: return "ter\u00e7a-feira";
            case 2: return "quarta-feira";
            case 3: return "quinta-feira";
            case 4: return "sexta-feira";
            case 5: return "s\u00e1bado";
            case 6: return "domingo";
            default: return "";
        }
    }

    /**
     * The same id names the channel that is created and the channel the builder targets, so the
     * two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10701";
}
