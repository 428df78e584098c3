/*
 * Turns a menu action type into a navigation: the constructor maps the type string to an Intent
 * for an app screen, a web or market link, a mail, or a phone call, and starts it straight away.
 * Two types start their own activity and return early: routing_from_easy_map starts
 * RoutingActivity for a result, and email opens a chooser. For every other type a built intent is
 * started only if some activity can resolve it, with url and title attached as extras, and launch
 * failures are only logged. When no intent could be built, an alert with the update-required
 * message is shown instead.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.MainActivity;
import com.beldario.cityguides.billing.BillingActivity;
import com.beldario.cityguides.binder_module.NewBindActivity;
import com.beldario.cityguides.binder_module.RegionBindActivity;
import com.beldario.cityguides.images.ImageActivity;
import com.beldario.cityguides.map_module.FavoriteMapActivity;
import com.beldario.cityguides.map_module.MapActivity;
import com.beldario.cityguides.map_module.RoutingActivity;
import com.beldario.cityguides.map_module.route.RouteActivity;
import com.beldario.cityguides.preferences.SettingsActivity;

/**
 * All work happens in the constructor; the object keeps no state beyond its log tag.
 */
public class IntentChooser {
    final String LOG_TAG = "IntentChooser";

    /**
     * type selects the target; depending on type, url is a link, a market package name, a mail
     * address, a phone number or a site, and it is also attached as the "url" extra, while title
     * becomes the "title" extra.
     */
    public IntentChooser(Context context, String type, String url, String title) {
        Log.d(LOG_TAG,type);

        // The type checks are separate ifs rather than else-ifs, so a later match would replace an
        // earlier intent; because the strings differ, at most one matches, and only "search" is
        // compared ignoring case.
        Intent intent = null;
        // Проверка на сайт. Если есть линк - запускаем его! WEB
        if (type.equals("link") && url != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Поиск
        if (type.equalsIgnoreCase("search")) {
            intent = new Intent(context, MapActivity.class);
            intent.putExtra("isNeedShowSearch",true);
            intent.putExtra("backToMainMenu",true);
        }
        // Избранные вещи
        if (type.equals("favorites")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger","list");
        }
        // Маршруты
        if (type.equals("route")) {
            intent = new Intent(context, RouteActivity.class);
            intent.putExtra("map_trigger","list");
        }
        // Карта большая
        if (type.equals("map")) {
            intent = new Intent(context, MapActivity.class);
        }
        // Открываем картинку - просто без проверки на то, что это картинка
        if (type.equals("picture")) {
            intent = new Intent(context, ImageActivity.class);
        }
        // Добавить компанию
        if (type.equals("add_company")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://partners.example/client/reg"));
        }
        // Открываем редактируемую карту
        if (type.equals("map_editable")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger","online_map");
        }

        // Открываем привязку пунктов к приложениям - для сложных приложений
        if (type.equals("apps_relations")) {
            intent = new Intent(context, NewBindActivity.class);
        }

        // Открываем привязку пунктов к приложениям - для простых приложений
        if (type.equals("easy_apps_relations")) {
            intent = new Intent(context, RegionBindActivity.class);
        }

        // Открываем настройки
        if (type.equals("settings")) {
            intent = new Intent(context, SettingsActivity.class);
        }
        // Открываем маршрут для следующих активити из easy карты
        if (type.equals("routing_from_easy_map")) {
            // Started for a result with request code 6546 and returned from at once, so the
            // context must be an Activity, and neither the extras nor the dialog apply.
            Intent tmpIntent = new Intent(context, RoutingActivity.class);
            ((Activity)context).startActivityForResult(tmpIntent,6546);
            return;
        }
        // Открываем маршрут
        if (type.equals("routing")) {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger","offline_map");
            intent.putExtra("backToMainMenu",true);
            intent.putExtra("isRoutingShow",true);
        }

        // Открываем карту
        if (type.equals("mymap")) {
            intent = new Intent(context, FavoriteMapActivity.class);
        }

        // Переходим в главное меню
        if (type.equals("main")) {
            intent = new Intent(context, MainActivity.class);
            // If MainActivity is already in the task, the activities above it are cleared instead
            // of a copy being stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Делаем отзыв
        if (type.equals("review")) {
            final String appPackageName = context.getPackageName();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        }
        // Кидаем на ссылку на гугловский маркет - открываем приложение
        if (type.equals("link_to_single_guide")) {
            // Here url carries the package name of the guide to open in the market.
            final String appPackageName = url;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        }

        if (type.equals("contact_us")) {
            // url is the recipient; Uri.fromParts builds the mailto URI from it.
            intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", url, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос по гиду");
        }
        // Отправляем звонок
        if (type.equals("call")) {
            intent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL dials at once and needs the CALL_PHONE permission; without it
            // startActivity throws SecurityException, which is caught below. The number comes from
            // the "telephone" preference.
            intent.setData(Uri.parse("tel:"+new MyPreferencesManager(context).loadStringPreferences("telephone")));
            Log.d(LOG_TAG,"Звоноим по номеру: " + new MyPreferencesManager(context).loadStringPreferences("telephone"));
        }
        // Отправляем звонок по указанному номеру
        if (type.equals("tel")) {
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:"+url));
        }

        // Переходим в почту
        if (type.equals("email")) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {url});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Вопрос отправлен из мобильного приложения");
            // This replaces the earlier type, so the chooser filters by "text/plain".
            emailIntent.setType("text/plain");
            // Shown through a chooser and returned from early, so the resolve check, the extras
            // and the dialog below are skipped.
            context.startActivity(Intent.createChooser(emailIntent, "Отправка письма..."));
            return;
        }

        // Открываем сайт
        if (type.equals("site")) {
            Uri addressUri = null;
            // If parsing throws, addressUri stays null, no intent is built and the update dialog
            // appears.
            try {
                addressUri = Uri.parse(url);
            } catch (Exception e) {

            }
            if (addressUri != null) {
                intent = new Intent(Intent.ACTION_VIEW, addressUri);
            }

        }

        // Открываем биллинг
        if (type.equals("premium_access")) {
            intent = new Intent(context, BillingActivity.class);
        }

        // An intent that no installed activity can handle is dropped without notice: nothing
        // starts, and since intent is non-null, no dialog appears either.
        if (intent != null) {
            if (intent.resolveActivity(context.getPackageManager()) != null) {

                // Добавляем URL
                if (url != null) {
                    // These extras are added to every resolved intent, including external views
                    // and calls.
                    intent.putExtra("url",url);
                }

                if (title != null) {
                    intent.putExtra("title",title);
                }

                try {
                    Log.d(LOG_TAG,"Start Activity");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(LOG_TAG,"ActivityNotFoundException");
                } catch (SecurityException e) {
                    Log.d(LOG_TAG,"SecurityException");
                }
            }
        }

        // An unknown type, or a link or site without a usable url, shows a single-button dialog
        // with the update-required message; OK only dismisses it.
        if (intent == null && !type.equals("search")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.start_update_requited));
            builder.setPositiveButton(context.getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }


    }
}
