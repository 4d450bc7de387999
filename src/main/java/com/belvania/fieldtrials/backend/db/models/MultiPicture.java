/*
 * Holds the list of pictures for one measurement value and moves it between JSON text and
 * FactMeasurementValue form. Items are never deleted: remove clears an item's created timestamp,
 * and every reader except toJSON, equals and hashCode skips items with no created value. An item
 * whose url is still null counts as not uploaded, which drives both uploadCandidates and the
 * allCommitted flag of asFactMeasurementValue. Indexes passed to remove and setComment refer to
 * the list from existingItems, sorted by created text, not to the raw items list.
 */
package com.belvania.fieldtrials.backend.db.models;

import kotlinx.datetime.Instant;
import kotlinx.datetime.format.DateTimeComponents;

import com.belvania.fieldtrials.utils.StringUtils;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import app.models.FactMeasurementValue;
import app.models.MultiPictureMeasurementValueItem;

import android.text.TextUtils;

import com.google.common.collect.Iterables;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.media.FileManager;

public class MultiPicture {

  public List<MultiPictureItem> items;
  private static final String TAG = "MultiPicture";

  private String serializedTimestamp() {
    return DateUtils.formatDate(new Date(), DateUtils.SERVER_TIMESTAMP_DATE_FORMAT);
  }

  /**
   * Null or empty text, and text that fails to parse as a JSON array of items, all give an empty
   * list without logging.
   */
  public MultiPicture(String json) {

    super();
    if (json == null || TextUtils.isEmpty(json)) {
      this.items = new ArrayList<>();
    } else {
      try {
        this.items = JSONUtils.mapper.readValue(json, new TypeReference<List<MultiPicture.MultiPictureItem>>() {
        });
      } catch (IOException e) {
        this.items = new ArrayList<>();
      }
    }

  }

  public MultiPicture() {
    this.items = new ArrayList<>();
  }

  /**
   * New items get a random id and matching created and modified timestamps; url stays null, so the
   * item becomes an upload candidate.
   */
  public void add(String fileName) {
    MultiPictureItem item = new MultiPictureItem();
    item.id = StringUtils.uuid();
    item.name = fileName;
    item.created = serializedTimestamp();
    item.modified = serializedTimestamp();
    item.url = null;
    this.items.add(item);
  }

  /**
   * Example: raw items A (created t2), B (no created) and C (created t1) give existingItems [C,
   * A], so remove(0) clears C; numbers at or past that count do nothing, and number must not be
   * negative.
   */
  public void remove(int number) {
    List<MultiPictureItem> existing = this.existingItems();
    if (number < existing.size()) {
      existing.get(number).created = null;
    }
  }

  /**
   * Uses the same sorted index as remove and also refreshes the modified timestamp.
   */
  public void setComment(int number, String comment) {
    List<MultiPictureItem> existing = this.existingItems();
    if (number < existing.size()) {
      MultiPictureItem pic = existing.get(number);
      pic.comment = comment;
      pic.modified = this.serializedTimestamp();
    }
  }

  /**
   * Serializes every item, removed ones included; returns null after logging if Jackson fails.
   */
  public String toJSON() {
    try {
      return JSONUtils.mapper.writeValueAsString(this.items);
    } catch (JsonProcessingException e) {
      LogUtils.e(TAG, "error serializing multi pictures", e);
      return null;
    }
  }

  public Iterable<MultiPicture.MultiPictureItem> uploadCandidates() {
    return Iterables.filter(this.items, input -> input.created != null && input.url == null);
  }

  public List<MultiPictureItem> existingItems() {
    List<MultiPictureItem> result = new ArrayList<>();
    for (MultiPictureItem item : this.items) {
      if (item.created != null) {
        result.add(item);
      }
    }
    // Compares the created strings as text, so the order follows the character order of the
    // timestamp format.
    Collections.sort(result, new Comparator<MultiPicture.MultiPictureItem>() {
      @Override
      public int compare(MultiPicture.MultiPictureItem o1, MultiPicture.MultiPictureItem o2) {
        return o1.created.compareTo(o2.created);
      }
    });
    return result;
  }

  public boolean isEmpty() {
    for (MultiPicture.MultiPictureItem item : this.items) {
      if (item.created != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Skips removed items and parses created and modified as ISO date-time with offset. allCommitted
   * stays true only while every kept item has a url, so a list with no kept items gives an empty
   * value with allCommitted true.
   */
  public FactMeasurementValue asFactMeasurementValue() {
    boolean allCommitted = true;
    List<MultiPictureMeasurementValueItem> items = new ArrayList<>();
    for (MultiPicture.MultiPictureItem item : this.items) {
      if (item.created == null) {
        continue;
      }

      items.add(new MultiPictureMeasurementValueItem(
              item.id,
              Instant.Companion.parse(item.created, DateTimeComponents.Formats.INSTANCE.getISO_DATE_TIME_OFFSET()),
              item.modified == null ? null : Instant.Companion.parse(item.modified, DateTimeComponents.Formats.INSTANCE.getISO_DATE_TIME_OFFSET()),
              item.comment,
              item.url,
              item.name
      ));
      if (item.url == null) allCommitted = false;
    }
    return new FactMeasurementValue.MultiPictureValueModel(items, allCommitted);
  }

  /**
   * Unknown keys in the stored JSON are ignored, so extra fields do not make parsing fail.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class MultiPictureItem {
    public String id;
    public String name;
    public String created;
    public String url;
    public String modified;
    public String comment;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MultiPictureItem that = (MultiPictureItem) o;
      return Objects.equals(id, that.id) &&
              Objects.equals(name, that.name) &&
              Objects.equals(created, that.created) &&
              Objects.equals(url, that.url) &&
              Objects.equals(modified, that.modified) &&
              Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {

      return Objects.hash(id, name, created, url, modified, comment);
    }

    /**
     * Excluded from JSON, so Jackson does not write the computed file path as a property.
     */
    @JsonIgnore
    public File getOutputFile() {
      return FileManager.getInstance().pictureFile(this.name);
    }
  }

  /**
   * List equality is order-sensitive and includes removed items.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MultiPicture that = (MultiPicture) o;
    return Objects.equals(items, that.items);
  }

  @Override
  public int hashCode() {

    return Objects.hash(items);
  }
}
