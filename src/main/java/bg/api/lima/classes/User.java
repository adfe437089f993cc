/*
 * Holds one user's profile as a serializable bean, with a nested Info for personal and vehicle
 * details; callers fill it through setters and read it through getters. There are two text forms.
 * publicInfoToString gives the id, name, email, IMEI and phone lines. toString gives the same
 * lines after a leading newline, plus an Info line when one is set. Neither form includes the auth
 * token, avatar or guest flag.
 */
package bg.api.lima.classes;

import java.io.Serializable;

/**
 * Because this implements Serializable, every field type, including Info, must stay serializable
 * for an instance to be written out whole.
 */
public class User implements Serializable {

    private int id;
    private String _first_name;
    private String _last_name;
    private String _email;
    private String IMEI;
    private String _phone_number;
    private String auth_token;
    private boolean _is_guest;
    private String _avatar;
    /**
     * This may stay null; toString checks it before use, while getInfo returns null as it is.
     */
    private Info _info;


    //region Getters and Setters

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public void setFirst_name(String _first_name) {
        this._first_name = _first_name;
    }

    public void setLast_name(String _last_name) {
        this._last_name = _last_name;
    }

    /**
     * Null becomes an empty string here, so the name line never shows the word null; with first
     * name "A" and no last name it reads "Name: A " with a trailing space.
     */
    public String getFirstName() {
        return _first_name == null ? "" : _first_name;
    }

    public String getLastName() {
        return _last_name == null ? "" : _last_name;
    }

    /**
     * Unlike the two name getters, this and the other plain getters return null unchanged, and
     * string concatenation then prints "null".
     */
    public String getEmail() {
        return _email;
    }

    public String getIMEI() {
        return IMEI;
    }

    public String getPhoneNumber() {
        return _phone_number;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public boolean getIsGuest() {
        return _is_guest;
    }

    public Info getInfo() {
        return _info;
    }

    public String getAvatar(){ return _avatar; }

    public void setAvatar(String avatar){ _avatar = avatar; }

    public void setIs_guest(boolean is_guest) {
        this._is_guest = is_guest;
    }

    public void setEmail(String _email) {
        this._email = _email;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public void setPhone_number(String _phone_number) {
        this._phone_number = _phone_number;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public void setInfo(Info _info) {
        this._info = _info;
    }

    //endregion


    public String publicInfoToString(){

        String result = "";
        // The result begins directly with "Id:", and each later field starts on a new line after a
        // newline and a space.
        result += "Id: " + getId()  + "\n Name: " + getFirstName() + " " + getLastName() + "\n Email: " + getEmail()
                + "\n IMEI: " + getIMEI() + "\n Phone number: " + getPhoneNumber();

        return result;
    }

    @Override
    public String toString() {

        String result = "";
        result += "\n Id: " + getId()  + "\n Name: " + getFirstName() + " " + getLastName() + "\n Email: " + getEmail()
                + "\n IMEI: " + getIMEI() + "\n Phone number: " + getPhoneNumber();

        // When no Info is set this is skipped, so the result holds only the id, name, email, IMEI
        // and phone lines.
        if(getInfo() != null) result += "\n Info: " + getInfo().toString();

        return result;
    }

    /**
     * This is a static nested class, so it holds no reference to an enclosing User and can be
     * created and serialized on its own.
     */
    public static class Info implements Serializable {

        private String _gender;
        private boolean _allow_contact;
        private String _blood_type;
        private String _birth_date;
        /**
         * The vehicle fields are boxed Integers, so null can mean a value that was never set;
         * unboxing one into an int while it is null throws NullPointerException.
         */
        private Integer vehicle_brand_id;
        private Integer vehicle_model_id;
        private Integer vehicle_type;
        private Integer vehicle_year;
        private String _weight;

        //region Getters And Setters

        public String getGender() {
            return _gender;
        }


            /**
             * This is a primitive, so it reads false until set and can never be null.
             */
            public boolean getAllow_contact() {
                return _allow_contact;
            }

            public void setAllow_contact(boolean _allow_contact) {
                this._allow_contact = _allow_contact;
            }


        public void setGender(String _gender) {
            this._gender = _gender;
        }

            public String getBlood_type() {
                return _blood_type;
            }

            public void setBlood_type(String _blood_type) {
                this._blood_type = _blood_type;
            }

            public String getBirth_date() {
                return _birth_date;
            }

            public void setBirth_date(String _birth_date) {
                this._birth_date = _birth_date;
            }

            public Integer getVehicle_brand_id() {
                return vehicle_brand_id;
            }

            public void setVehicle_brand_id(Integer vehicle_brand_id) {
                this.vehicle_brand_id = vehicle_brand_id;
            }

            public Integer getVehicle_model_id() {
                return vehicle_model_id;
            }

            public void setVehicle_model_id(Integer vehicle_model_id) {
                this.vehicle_model_id = vehicle_model_id;
            }

            public Integer getVehicle_type() {
                return vehicle_type;
            }

            public void setVehicle_type(Integer vehicle_type) {
                this.vehicle_type = vehicle_type;
            }

            public Integer getVehicle_year() {
                return vehicle_year;
            }

            public void setVehicle_year(Integer vehicle_year) {
                this.vehicle_year = vehicle_year;
            }

            public String getWeight() {
                return _weight;
            }

            public void setWeight(String _weight) {
                this._weight = _weight;
            }

        //endregion


        @Override
        public String toString() {

            // Gender, blood type, weight, birth date and the contact flag are joined with " | ";
            // unset text fields print as null, and the vehicle fields are left out.
            return _gender + " | " + _blood_type + " | " + _weight + " | " + _birth_date + " | " + _allow_contact + " |  ";
        }
    }

}
