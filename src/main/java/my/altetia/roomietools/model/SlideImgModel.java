/*
 * Names one slide image by file name and file_md5; both getters return null when unset.
 */
package my.altetia.roomietools.model;

public class SlideImgModel {
        private String file_md5;
        private String file_name;
        public SlideImgModel() {

        }

        public String getFile_md5() {
            return file_md5;
        }

        public String getFile_name() {
            return file_name;
        }
    }
