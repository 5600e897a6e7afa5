/*
 * Declares a class with no fields or methods, so its instances carry no data.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class UploadedWorkshopFile {

}
