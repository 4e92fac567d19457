/*
 * Holds process-wide shared state for the app. It keeps a static reference to the Application, set
 * in onCreate, plus plain fields exposed through getters and setters: an FCM token, an
 * advertisement list with a current position, two image paths, a member id, and a photo list with
 * a selected position. Other code reaches this state through getInstance(). onCreate also
 * initializes Firebase and relaxes the StrictMode thread policy.
 */
package com.pelvara.typ;

import android.app.Application;
import android.os.StrictMode;

import com.pelvara.typ.models.AdvertisementListModel;
import com.pelvara.typ.models.PhotoModel;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;

public class ApplicationLoader extends Application {
    /**
     * Assigned only in onCreate, so getInstance() returns null until the platform has created the
     * Application.
     */
    private static ApplicationLoader applicationLoader;
    String FcmToken="";
    /**
     * Starts empty rather than null, so the getter never returns null unless a setter is passed
     * null.
     */
    private ArrayList<AdvertisementListModel> advertisementListModels = new ArrayList<>();
    private int currentPosition = 0;
    private String imagePath = "";
    private String photoIdImagePath = "";

    public static ApplicationLoader getInstance() {
        return applicationLoader;
    }

    private int memberId = 0;
    private int selectedPhotoPosition = 0;
    private ArrayList<PhotoModel> photoModels = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        applicationLoader = this;
        FirebaseApp.initializeApp(this);
        // permitAll turns off StrictMode thread checks, so disk or network work on this thread is
        // not flagged.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
    }

    public String getFcmToken() {
        return FcmToken;
    }

    public void setFcmToken(String fcmToken) {
        FcmToken = fcmToken;
    }

    /**
     * Returns the stored list itself, not a copy, so any change a caller makes is seen by every
     * other reader.
     */
    public ArrayList<AdvertisementListModel> getAdvertisementListModels() {
        return advertisementListModels;
    }

    /**
     * Stores the caller's list by reference without copying it, so later edits the caller makes
     * show up here too.
     */
    public void setAdvertisementListModels(ArrayList<AdvertisementListModel> advertisementListModels) {
        this.advertisementListModels = advertisementListModels;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPhotoIdImagePath() {
        return photoIdImagePath;
    }

    public void setPhotoIdImagePath(String photoIdImagePath) {
        this.photoIdImagePath = photoIdImagePath;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getSelectedPhotoPosition() {
        return selectedPhotoPosition;
    }

    public void setSelectedPhotoPosition(int selectedPhotoPosition) {
        this.selectedPhotoPosition = selectedPhotoPosition;
    }

    public ArrayList<PhotoModel> getPhotoModels() {
        return photoModels;
    }

    public void setPhotoModels(ArrayList<PhotoModel> photoModels) {
        this.photoModels = photoModels;
    }
}
