/*
 * Part of the stand-in for the app's own backend (service.example): the images its data refers to
 * (slideshow, country/hotel, chat photo, order item and menu icon pictures) are plain solid-colour
 * PNGs made here, so nothing is fetched.
 */
package stubs.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

final class Png {

    private Png() {
    }

    /** A width x height RGB picture of one colour given as "#RRGGBB". */
    static byte[] solid(String colour, int width, int height) {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /** Lower-case hex MD5, as the login slideshow checks its downloads. */
    static String md5(byte[] data) {
        try {
            byte[] sum = MessageDigest.getInstance("MD5").digest(data);
            // Pads to 32 digits, since BigInteger drops leading zeros.
            return String.format("%32s", new BigInteger(1, sum).toString(16)).replace(' ', '0');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
