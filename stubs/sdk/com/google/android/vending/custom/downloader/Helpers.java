/*
 * Stand-in (small working replacement) for the download library's helpers: the texts of the
 * download screen, the progress string and the checks of the files in the obb folder.
 */
package com.google.android.vending.custom.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /** Whole megabytes in getDownloadProgressString. */
    public static boolean sRoundSize = false;

    /**
     * 0 to 15: a text for each IDownloaderClient state (0 when the state is unknown); 20 to 30: the
     * download screen's texts.
     */
    private static final String[] ENGLISH = {
        "Unknown state",
        "Waiting for the download to start",
        "Looking for the file to download",
        "Connecting to the download server",
        "Downloading the game data",
        "Download finished",
        "Download paused: no network is available",
        "Download paused",
        "Download paused: Wi-Fi is disabled",
        "Download paused: waiting for Wi-Fi",
        "Download paused: the device is roaming",
        "Download paused: the storage is unavailable",
        "Download failed: this copy of the game is not licensed",
        "Download failed: the file could not be found on the server",
        "Download cancelled",
        "Download failed",
        "", "", "", "",
        "The game data is large: downloading it over the mobile network may cost you money.",
        "Resume over the mobile network, or wait for Wi-Fi.",
        "Pause",
        "Resume",
        "Cancel",
        "Wi-Fi settings",
        "Time remaining:",
        "Cancel the download",
        "Do you want to stop the download and quit?",
        "Yes",
        "No",
    };

    private static final String[] FRENCH = {
        "État inconnu",
        "En attente du téléchargement",
        "Recherche du fichier à télécharger",
        "Connexion au serveur de téléchargement",
        "Téléchargement des données du jeu",
        "Téléchargement terminé",
        "Téléchargement en pause : aucun réseau disponible",
        "Téléchargement en pause",
        "Téléchargement en pause : le Wi-Fi est désactivé",
        "Téléchargement en pause : en attente du Wi-Fi",
        "Téléchargement en pause : l'appareil est en itinérance",
        "Téléchargement en pause : le stockage est indisponible",
        "Échec du téléchargement : cette copie du jeu n'a pas de licence",
        "Échec du téléchargement : le fichier est introuvable sur le serveur",
        "Téléchargement annulé",
        "Échec du téléchargement",
        "", "", "", "",
        "Les données du jeu sont volumineuses : les télécharger par le réseau mobile peut vous coûter de l'argent.",
        "Reprenez par le réseau mobile, ou attendez le Wi-Fi.",
        "Pause",
        "Reprendre",
        "Annuler",
        "Paramètres Wi-Fi",
        "Temps restant :",
        "Annuler le téléchargement",
        "Voulez-vous arrêter le téléchargement et quitter ?",
        "Oui",
        "Non",
    };

    public static String[] sMessages = ENGLISH;

    /** The texts in the device's language where this library has them, English otherwise. */
    public static void setLocalizedMessages(Context context) {
        sMessages = Locale.getDefault().getLanguage().equals("fr") ? FRENCH : ENGLISH;
    }

    public static String getDownloaderStringFromState(int state) {
        return sMessages[state >= 0 && state <= IDownloaderClient.STATE_FAILED ? state : 0];
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        double megabyte = 1024.0 * 1024.0;
        if (sRoundSize) {
            return Math.round(overallProgress / megabyte) + " MB / " + Math.round(overallTotal / megabyte) + " MB";
        }
        return String.format(Locale.getDefault(), "%.2f MB / %.2f MB", overallProgress / megabyte, overallTotal / megabyte);
    }

    /** The obb folder: <external storage>/Android/obb/<package>. */
    static File getSaveFilePath(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
    }

    /** True when the file is there with that size; a file of another size is deleted on request. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static boolean doesFileExistWithoutSize(Context c, String fileName) {
        return new File(getSaveFilePath(c), fileName).exists();
    }
}
