/*
 * Describes one saved receipt image: its processed and original file paths, bound points, original
 * frame size and rotation, colour, and two editing fields. It is Parcelable, so the private Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.zenvaria.scanner.`object`

import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable

import java.io.File
import java.util.ArrayList

class Image : Parcelable {
    var location : String
    var originalLocation : String
    var boundList : List<Point>
    var originalWidth : Int
    var originalHeight : Int
    var originalRotation : Int
    var color: ImageColor
    /**
     * Neither afterRotation nor isInEdit is written to the parcel, so an unparcelled Image has
     * them reset to 0 and false.
     */
    var afterRotation: Int = 0
    var isInEdit: Boolean = false

    constructor(location: String,
                originalLocation : String,
                boundList: List<Point>,
                originalWidth : Int,
                originalHeight : Int,
                originalRotation : Int,
                color: ImageColor) {
        this.location = location
        this.originalLocation = originalLocation
        this.boundList = boundList
        this.originalWidth = originalWidth
        this.originalHeight = originalHeight
        this.originalRotation = originalRotation
        this.color = color
    }

    private constructor(parcel: Parcel) {
        location = parcel.readString().toString()
        originalLocation = parcel.readString().toString()
        boundList = ArrayList()
        // readList appends into the fresh ArrayList, using Point's class loader to rebuild each
        // parcelled Point.
        parcel.readList(boundList, Point::class.java.classLoader)
        originalWidth = parcel.readInt()
        originalHeight = parcel.readInt()
        originalRotation = parcel.readInt()
        // Colour is rebuilt from its ordinal, so reordering ImageColor constants changes which
        // colour old parcels map to.
        color = ImageColor.values()[parcel.readInt()]
    }

    val file : File
        get() = File(location)

    val filePath : String
        get() = "file://$location"

    val originalFilePath : String
        get() {
            return "file://$originalLocation"
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(location)
        dest.writeString(originalLocation)
        dest.writeList(boundList)
        dest.writeInt(originalWidth)
        dest.writeInt(originalHeight)
        dest.writeInt(originalRotation)
        dest.writeInt(color.ordinal)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(parcel: Parcel): Image {
                return Image(parcel)
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }
    }
}
