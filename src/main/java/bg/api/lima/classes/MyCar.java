/*
 * Holds a car catalogue as two lists: brands, each with its own list of models, and vehicle types.
 * Brands, models and types all compare by name ignoring case, so Collections.sort on any of these
 * lists gives alphabetical order. CarBrand.setCarModels applies that sort itself as models are
 * attached. The lists are stored and returned by reference, so changes made through a getter show
 * in this object.
 */
package bg.api.lima.classes;

import java.util.ArrayList;
import java.util.Collections;

public class MyCar {

    private ArrayList<CarBrand> carBrands;
    private ArrayList<VehicleType> vehicleTypes;

    public MyCar(ArrayList<CarBrand> carBrands, ArrayList<VehicleType> vehicleTypes) {
        this.carBrands = carBrands;
        this.vehicleTypes = vehicleTypes;
    }

    public ArrayList<CarBrand> getCarBrands() {
        return carBrands;
    }

    public ArrayList<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }


    /**
     * Ordered by brand name ignoring case, so "audi" and "Audi" compare as 0. Comparing with
     * anything that is not a CarBrand throws ClassCastException from the cast.
     */
    public static class CarBrand implements Comparable {
        /**
         * Starts empty, so getCarModels returns an empty list rather than null until setCarModels
         * is called.
         */
        private ArrayList<CarModel> carModels = new ArrayList<>();
        private int brandId;
        private String brandName;

        public CarBrand(int brandId, String brandName) {
            this.brandId = brandId;
            this.brandName = brandName;
        }

        /**
         * Sorts the caller's list in place before keeping it, so the caller's list is reordered
         * too; for example models "golf", "Arteon", "Polo" end up as Arteon, golf, Polo.
         */
        public void setCarModels(ArrayList<CarModel> carModels) {
            Collections.sort(carModels);
            this.carModels = carModels;
        }

        public Integer getBrandId() {
            return brandId;
        }

        public String getBrandName() {
            return brandName;
        }

        public ArrayList<CarModel> getCarModels() {
            return carModels;
        }

        @Override
        public String toString() {
            return brandName;
        }

        @Override
        public int compareTo(Object that) {
            return this.getBrandName().compareToIgnoreCase(((CarBrand)that).getBrandName());
        }

        public static class CarModel implements Comparable {
            private int modelId;
            private String modelName;
            public CarModel(int modelId, String modelName) {
                this.modelId = modelId;
                this.modelName = modelName;
            }

            public Integer getModelId() {
                return modelId;
            }

            public String getModelName() {
                return modelName;
            }

            @Override
            public String toString() {
                return modelName;
            }

            @Override
            public int compareTo(Object that) {
                return this.getModelName().compareToIgnoreCase(((CarModel)that).getModelName());
            }
        }
    }


    public static class VehicleType implements Comparable {

        private String type;
        private int typeId;

        public VehicleType(int key, String type) {
            this.type = type;
            this.typeId = key;
        }

        public int getTypeId() {
            return typeId;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return type;
        }

        @Override
        public int compareTo(Object that) {
            return this.getType().compareToIgnoreCase(((VehicleType)that).getType());
        }
    }

}
