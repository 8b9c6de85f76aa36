package tv.evtaro.android;

import android.widget.ImageView;

/** Описывает одну задачу по скачиванию изображения с интернета */
class DownloadTask {
    public String url;           // http url откуда следут скачать картинку
    public String cache_file;    // файл кэша куда следует сохранить картинку
    public ImageView imageView;  // IamgeView куда следует установить скачанный BitMap

    /**
     * Tasks are equal when they target the same cache file, whatever their url or view; cache_file
     * must be non-null.
     */
    @Override
    public boolean equals(Object another) {
        if ( this == another ) return true;
        if ( !(another instanceof  DownloadTask) ) return false;
        return this.cache_file.equals(((DownloadTask) another).cache_file);
    }

    DownloadTask(String url, String cache_file, ImageView imageView) {
        this.url = url;
        this.cache_file = cache_file;
        this.imageView = imageView;
    }
}
