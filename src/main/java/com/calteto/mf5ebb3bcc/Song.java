/*
 * Plain holder for one played track: title, artist, two image URLs and a time, all package-visible
 * fields.
 */
package com.calteto.mf5ebb3bcc;

public class Song {
    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }

}
