/*
 * Links one image's size package to its ImageType, so callers can pick an image by role or aspect
 * ratio, as RadioStationDTO does.
 */
package com.lanritix.audiostreaming.dto;

public class ImageDTO extends ModelDTO {
    private ImagePackageDTO imagePackage;
    private ImageType imageType;

    public ImagePackageDTO getImagePackage() {
        return imagePackage;
    }

    public void setImagePackage(ImagePackageDTO imagePackage) {
        this.imagePackage = imagePackage;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }
}
