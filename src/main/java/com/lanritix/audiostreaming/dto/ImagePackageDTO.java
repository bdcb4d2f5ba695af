/*
 * Groups up to four size variants of a single image, each an ImagePackageItemDTO; any slot may be
 * null, since nothing here fills them.
 */
package com.lanritix.audiostreaming.dto;

public class ImagePackageDTO {
    /**
     * RadioStationDTO reads the small variant for square images and the medium variant as its
     * fallback icon, so player artwork depends on those two.
     */
    private ImagePackageItemDTO smallImage;
    private ImagePackageItemDTO mediumImage;
    private ImagePackageItemDTO largeImage;
    private ImagePackageItemDTO extraLargeImage;

    public ImagePackageItemDTO getSmallImage() {
        return smallImage;
    }

    public void setSmallImage(ImagePackageItemDTO smallImage) {
        this.smallImage = smallImage;
    }

    public ImagePackageItemDTO getMediumImage() {
        return mediumImage;
    }

    public void setMediumImage(ImagePackageItemDTO mediumImage) {
        this.mediumImage = mediumImage;
    }

    public ImagePackageItemDTO getLargeImage() {
        return largeImage;
    }

    public void setLargeImage(ImagePackageItemDTO largeImage) {
        this.largeImage = largeImage;
    }

    public ImagePackageItemDTO getExtraLargeImage() {
        return extraLargeImage;
    }

    public void setExtraLargeImage(ImagePackageItemDTO extraLargeImage) {
        this.extraLargeImage = extraLargeImage;
    }
}
