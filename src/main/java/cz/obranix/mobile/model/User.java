/*
 * Gson model of a user account, with each exposed field read from the JSON key in its
 * SerializedName. projects carries no @Expose, so a Gson set to handle only exposed fields leaves
 * it out. Project is an inner class, so each instance belongs to a User; createEmptyProject makes
 * one with the default id of -1, the given name, and isActive false.
 */
package cz.obranix.mobile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {
    @SerializedName("username")
    @Expose
    public String username;
    @SerializedName("code")
    @Expose
    public String code;
    @SerializedName("fullname")
    @Expose
    public String fullname;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("lang")
    @Expose
    public String lang;
    @SerializedName("credit")
    @Expose
    public double credit;
    @SerializedName("is_active")
    @Expose
    public boolean isActive;
    @SerializedName("no_project_enabled")
    @Expose
    public boolean noProjectEnabled;
    public List<Project> projects;

    public Project createEmptyProject(String name) {
        return new Project(name, false);
    }

    public class Project {
        /**
         * -1 marks a project not read from JSON, such as one made by createEmptyProject.
         */
        @Expose
        public int id = -1;
        @Expose
        public String name;
        @Expose
        public String code;
        @Expose
        public String description;
        @SerializedName("is_active")
        @Expose
        public boolean isActive;

        public Project() { }

        public Project(String name, boolean isActive) {
            this.name = name;
            this.isActive = isActive;
        }

        @Override
        public String toString() {
            // Anything that prints a Project shows just its name.
            return name;
        }
    }
}
